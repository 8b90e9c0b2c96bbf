/*
 * Keeps a list of levels (the class is that list) plus metadata about the whole collection, and
 * fills it from a text format or an XML format. loadText reads every line first, then walks them
 * with a three-state machine: header notes before the first board, a board handed to
 * Level.parseBoard, and notes after each board. Those notes are split into a title for the next
 * level and notes for the level just added. loadXml feeds SAX events to an inner handler that
 * builds each board cell by cell and appends the level when its element closes. Both loaders
 * append to the list and never clear it.
 */
package nl.raltenia.soko.direction;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class LevelCollection extends ArrayList<Level> {
  private String title;
  private String copyright;
  private String author;
  private String email;
  private String url;
  /**
   * Starts true; nothing in this class reads it except getEditable.
   */
  private boolean editable = true;
  /**
   * The three stages loadText moves through while walking the lines.
   */
  private enum ParseState {
    FILE_NOTES, LEVEL, LEVEL_NOTES
  };

  // Takes the last non-empty line as a title if it stands alone and has no ':'; removes it and what follows.
  private String popTitleLine(List<String> lines) {
    String result = "";
    int a= lines.size();
    while (a > 0) {
      a--;
      // Trailing blank lines are skipped; only the last non-blank line is ever a candidate, and
      // the loop stops after examining it.
      if (!lines.get(a).trim().equals("")) {
        result = lines.get(a);
        if (result.contains(":")) {
          result = "";
        }
        else if (a > 0) {
          // The candidate must be preceded by a line that is blank or holds only ';' or '#'
          // markers; otherwise it belongs to a block of notes. Example: ["Author: X", "", "Level
          // 1", ""] yields "Level 1" and leaves ["Author: X", ""].
          if (!stripComment(lines.get(a - 1)).equals("")) {
            result = "";
          }
        }
        if (!result.equals("")) {
          // Removes the title line and every line after it, so the trailing blanks go too.
          while (lines.size() > a) {
            lines.remove(a);
          }
        }
        break;
      }
    }
    return result;
  }

  private void applyNotes(List<String> lines, Level level) {
    if (level != null) {
      StringBuilder notes = new StringBuilder();
      for (int a = 0; a < lines.size(); a++) {
        String line = lines.get(a);
        // The substring offsets equal the prefix lengths: 7 for "Author:" and 6 for "Title:".
        if (line.startsWith("Author:")) {
          level.setAuthor(line.substring(7).trim());
        }
        else if (line.startsWith("Title:")) {
          level.setTitle(line.substring(6).trim());
        }
        else if (line.startsWith("Comment") && line.contains(":")) {
          // Only the text after the first colon is kept, so "Comment-2: hi" contributes "hi"; an
          // empty remainder is dropped.
          String note = line.substring(line.indexOf(':') + 1).trim();
          if (!note.equals("")) {
            notes.append(note);
            notes.append(System.getProperty("line.separator"));
          }
        }
        else {
          notes.append(line);
          notes.append(System.getProperty("line.separator"));
        }
      }
      level.setComment(notes.toString().trim());
    }
    // Cleared even when level is null, so notes never carry over to the next level.
    lines.clear();
  }

  // Removes "key=value" lines.
  private void removeSettingLines(List<String> lines) {  
    int a = 0;
    while (a < lines.size()) {
      String line = lines.get(a);
      int i = line.indexOf('=');
      // The '=' must not be the last character: "key=value" is removed, but "key=" and plain text
      // stay.
      if (i != -1 && i < line.length() - 1) {
        lines.remove(a);
      }
      else {
        // The index only advances when nothing was removed, because a removal shifts the next line
        // into index a.
        a++;
      }
    }
  }

  private String stripComment(String line) {
      String stripped = line.trim();
      // Repeats so stacked markers such as "; # Name" reduce to "Name".
      while (stripped.startsWith(";") || stripped.startsWith("#")) {
        stripped = stripped.substring(1).trim();
      }
      return stripped;
  }

  public String getTitle() {
    return title;
  }

  public void loadXml(InputStream is) throws IOException, LevelException {
    LevelXmlHandler xmlHandler = new LevelXmlHandler();
    try {
      // This sets a process-wide system property, so it affects every later XMLReaderFactory call
      // in the JVM.
      System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
      XMLReader xmlParser = XMLReaderFactory.createXMLReader();
      xmlParser.setContentHandler(xmlHandler);
      // Each finished Level element is appended during this call, so levels parsed before an error
      // stay in the list.
      xmlParser.parse(new InputSource(is));
    }
    catch (SAXException ex) {
      // An IOException propagates unchanged; only SAX errors are wrapped.
      throw new LevelException("Invalid slc file, xml parsing error", ex);
    }
    finally {
      // The stream is closed whether parsing succeeds or fails.
      is.close();
    }
  }

  public void loadText(InputStream is,  String encoding) throws IOException {
    lib.io.text.charset.unicode.reader.UnicodeReader r = new lib.io.text.charset.unicode.reader.UnicodeReader(is, encoding);
	  BufferedReader reader = new BufferedReader(r);
    List<String> lines = new ArrayList<String>(100);
    while (true) {
      String line = reader.readLine();
      if (line == null) {
        break;
      }
      lines.add(line);
    }
    reader.close();
    int a = 0;
    ParseState parseState = ParseState.FILE_NOTES;
    List<String> notes = new ArrayList<String>();
    List<String> levelNotes = new ArrayList<String>();
    String title = "";
    while (a < lines.size()) {
      String line = lines.get(a);
      switch (parseState) {
        case FILE_NOTES:
            // The board line is not consumed here (a stays put), so the LEVEL state starts parsing
            // at this same line.
            if (Level.isBoardLine(line)) {
		          parseState = ParseState.LEVEL;
              title = popTitleLine(notes);
		          title = stripComment(title);
              // The title is taken before setting lines are removed, so a trailing "key=value"
              // line still blocks a title.
              removeSettingLines(notes);

              for (int b = 0; b < notes.size(); b++) {
                String note = notes.get(b);
		            if (note.startsWith("Author:")) {
			            setAuthor(note.substring(7).trim());
		            }
		            else if (note.startsWith("Title:")) {
		            }
		            else if (note.startsWith("Name:")) {
		            }
		            else if (note.startsWith("Collection:")) {
		            }
		            else if (note.startsWith("Copyright:")) {
		              setCopyright(note.substring(10).trim());
		            }
		            else if (note.startsWith("Game:")) {
		            }
		            else if (note.startsWith("Comment") && note.contains(":")) {
		            }
		            else if (note.startsWith("::")) {
		            }
              }
	          }
            else {
              notes.add(line);
              a++;
            }
            break;
        case LEVEL:
          Level level = new Level();
          if (title != null) {
            level.setTitle(title);
          }
          // parseBoard returns where the board ended; the index moves past it even when the board
          // is invalid and not added.
          Level.LevelParseResult result = level.parseBoard(lines, a);
          if (result.valid) {
            add(level);
          }
          a = result.endIndex;
          parseState = ParseState.LEVEL_NOTES;
          break;
        case LEVEL_NOTES:
          if (Level.isBoardLine(line)) {
		          parseState = ParseState.LEVEL;
              // A standalone title line just before a board names the upcoming level, so it is
              // removed before the remaining notes go to the previous one.
              title = popTitleLine(levelNotes);
		          title = stripComment(title);
              if (size() > 0) {
                // The notes go to the most recently added level, which is the list's last element.
                applyNotes(levelNotes, get(size() - 1));
              }
            }
          else {
            levelNotes.add(line);
            a++;
          }
          break;
        }
      }
      // Notes after the final board reach this point because no further board line triggered
      // applyNotes.
      if (levelNotes.size() != 0) {
        if (size() > 0) {
          applyNotes(levelNotes, get(size() - 1));
        }
      }
    }

    public void setTitle(String title) {
      this.title = title;
    }

    public void loadTextFile(String fileName, String encoding) throws IOException {
      InputStream is =  new FileInputStream(fileName);
      // The stream is passed to loadText, which closes its reader after reading.
      loadText(is, encoding);
    }

    public void setEditable(boolean value) {
      editable = value;
    }

    public String getAuthor() {
      return author;
    }

    public void setAuthor(String value) {
      author = value;
    }

    public String getEmail() {
      return email;
    }

    public void setCopyright(String value) {
      copyright = value;
    }

    public String getUrl() {
      return url;
    }

    public void setEmail(String value) {
      email = value;
    }

    public void setUrl(String value) {
      url = value;
    }

    public boolean getEditable() {
      return editable;
    }

    public void loadXmlFile(String fileName) throws IOException, LevelException {
      InputStream is = new FileInputStream(fileName);
      loadXml(is);
    }


  private class LevelXmlHandler extends DefaultHandler {
    /**
     * Reset on each start tag, so at an end tag it holds only the characters read since the most
     * recent opening element.
     */
    private StringBuffer text;
    private Level currentLevel = null;
    /**
     * Current column within the row being read and current row index; y also ends up as the row
     * count.
     */
    private int x = 0;
    private int y = 0;
    /**
     * Length of the longest row seen, used to trim the board when the level closes.
     */
    private int maxWidth = 0;

    @Override
    public void characters(char[] ch, int start, int length) {
      text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
      if (localName.equals("Level")) {
        // The board may have been doubled past its real size or started larger, so it is resized
        // to the longest row by the row count.
        if (maxWidth != currentLevel.getBoard().getWidth() || y != currentLevel.getBoard().getHeight()) {
          currentLevel.getBoard().resize(maxWidth, y);
        }
        currentLevel.getBoard().clearUnreachable();
        if (currentLevel.getAuthor() == null) {
          currentLevel.setAuthor(getAuthor());
        }
        add(currentLevel);
      }
      if (localName.equals("L")) {
        Board board = currentLevel.getBoard();
        for (int a = 0; a < text.length(); a++) {
          if (!board.contains(new Point(x, y))) {
            // Both dimensions double whenever a cell falls outside the board, e.g. a 32x32 board
            // reaching x=32 becomes 64x64.
            board.resize(board.getWidth() * 2, board.getHeight() * 2);
          }
          board.set(x, y, CellSymbols.fromChar(text.charAt(a)));
          x++;
        }
        if (maxWidth < x) {
          maxWidth = x;
        }
        y++;
      }
      if (localName.equals("Title")) {
   	    setTitle(text.toString());
   	  }
      if (localName.equals("Email")) {
        setEmail(text.toString());
      }
      if (localName.equals("Url")) {
        setUrl(text.toString());
      }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
      text = new StringBuffer();
      if (localName.equals("LevelCollection")) {
        String copyright = attributes.getValue("Copyright");
        if (copyright != null) {
          setAuthor(copyright);
          setCopyright(copyright);
        }
      }
      if (localName.equals("Level")) {
        currentLevel = new Level();
        String id = attributes.getValue("Id");
        if (id != null) {
          currentLevel.setTitle(id);
        }
        String copyright = attributes.getValue("Copyright");
        if (copyright != null) {
          currentLevel.setAuthor(copyright);
        }
        int sizeX = 32;
        int sizeY = 32;
        String width = attributes.getValue("Width");
        if (width != null) {
          // A non-numeric Width or Height throws NumberFormatException, which is not a
          // SAXException and escapes loadXml unwrapped.
          sizeX = initialSize(Integer.parseInt(width), sizeX);
        }
        String height = attributes.getValue("Height");
        if (height != null) {
          sizeY = initialSize(Integer.parseInt(height), sizeY);
        }
        Board board = new Board(sizeX, sizeY);
        currentLevel.setBoard(board);
        y = 0;
        maxWidth = 0;
      }
      if (localName.equals("L")) {
        x = 0;
      }
    }

    // The board grows while the rows are read, so a declared size only serves as the starting size.
    private int initialSize(int declared, int defaultSize) {
      // Example: a declared 10 gives 10, while 50 or 0 gives the default 32.
      if (declared > 0 && declared < defaultSize) {
        return declared;
      }
      return defaultSize;
    }
        }
}
