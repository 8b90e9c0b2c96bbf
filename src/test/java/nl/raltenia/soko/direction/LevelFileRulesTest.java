/*
 * Robolectric tests for LevelCollection's text and XML readers and for Board's trim and canonical
 * orientation. Text parsing is checked through titles, authors, the set author and boards rendered
 * as symbol rows joined by '|'. The canonical orientation is checked by hashing a board after
 * every turn.
 */
package nl.raltenia.soko.direction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LevelFileRulesTest {
	static LevelCollection text(String content) throws Exception {
		LevelCollection levels = new LevelCollection();
		// A null encoding is passed, and the ASCII-only input still parses.
		levels.loadText(new ByteArrayInputStream(content.getBytes("UTF-8")), null);
		return levels;
	}

	static String rows(Board board) {
		StringBuilder text = new StringBuilder();
		for (int y = 0; y < board.getHeight(); y++) {
			for (int x = 0; x < board.getWidth(); x++) {
				// Each cell is drawn with its CellSymbols symbol, and each row ends with '|'.
				text.append(CellSymbols.getSymbol(board.get(x, y)));
			}
			text.append('|');
		}
		return text.toString();
	}

	@Test
	public void textParserReadsBoardsTitlesAuthorsAndComments() throws Exception {
		// Author before the first board belongs to the set. The line before a board, or a "; "
		// comment line, becomes the title. Author after a board belongs to that level. The stray
		// line and lone row after Second's board do not add a level, so there are 3.
		LevelCollection levels = text("; the set\nAuthor: Set Author\nCopyright: 2020\nsize=3\n\nFirst\n\n"
				+ "  #####\n###   #\n#.@$  #\n#######\nAuthor: Level Author\nComment: a note\n\n"
				+ "; Second\n\n#####\n#@$.#\n#####\nno title line: here\n"
				+ "#@$.#\n\n#####\n#@$*#\n#. $#\n#####\nTitle: Last\n");
		assertEquals("Set Author", levels.getAuthor());
		assertEquals(3, levels.size());
		Level first = levels.get(0);
		assertEquals("First", first.getTitle());
		assertEquals("Level Author", first.getAuthor());
		assertEquals("  #####|###   #|#.@$  #|#######|", rows(first.getBoard()));
		// Outside the walls the leading spaces stay in the row, and the cell at (0,0) holds 0.
		assertEquals(0, first.getBoard().get(0, 0));
		assertEquals("Second", levels.get(1).getTitle());
		assertNull(levels.get(1).getAuthor());
		assertEquals("Last", levels.get(2).getTitle());
		assertEquals(5, levels.get(2).getBoard().getWidth());
	}

	@Test
	public void xmlReaderReadsTheSetAndItsLevels() throws Exception {
		LevelCollection levels = new LevelCollection();
		levels.loadXml(new ByteArrayInputStream(("<SokobanLevels><Title>Set</Title><Email>a@b.c</Email><Url>http://u</Url>"
				+ "<LevelCollection Copyright=\"Owner\"><Level Id=\"One\" Width=\"40\" Height=\"2\"><L>  #####</L><L>###@$.#</L>"
				+ "<L>#######</L></Level><Level Id=\"Two\" Copyright=\"Other\"><L>#####</L><L>#@*.#</L><L>#####</L></Level>"
				+ "</LevelCollection></SokobanLevels>").getBytes("UTF-8")));
		assertEquals("Set", levels.getTitle());
		assertEquals("a@b.c", levels.getEmail());
		assertEquals("http://u", levels.getUrl());
		assertEquals(2, levels.size());
		assertEquals("One", levels.get(0).getTitle());
		assertEquals("Owner", levels.get(0).getAuthor());
		assertEquals("Other", levels.get(1).getAuthor());
		assertEquals(7, levels.get(0).getBoard().getWidth());
		assertEquals(3, levels.get(0).getBoard().getHeight());
		// (3,1) is where "@" sits in the row "###@$.#".
		assertEquals(16, levels.get(0).getBoard().get(3, 1));
	}

	@Test(expected = LevelException.class)
	public void xmlReaderRefusesText() throws Exception {
		new LevelCollection().loadXml(new ByteArrayInputStream("#####\n#@$.#\n#####\n".getBytes("UTF-8")));
	}

	@Test
	public void trimAndCanonicalOrientation() throws Exception {
		// Trimming cuts away the outer ring and the inner walls, leaving only the three cells
		// "@$.".
		Board board = text("#########\n#       #\n# ##### #\n# #@$.# #\n# ##### #\n#       #\n#########\n").get(0).getBoard();
		board.trim();
		assertEquals("@$.|", rows(board));

		Board level = text("######\n#@$  #\n# ## #\n#  . #\n######\n").get(0).getBoard();
		MessageDigest digest = MessageDigest.getInstance("SHA1");
		byte[] canonical = null;
		for (Board.Orientation orientation : Board.Orientation.values()) {
			Board turned = (Board) level.clone();
			turned.transform(orientation);
			// Whatever the starting turn, transforming to the orientation found must give the same
			// board, so every hash equals the first one.
			turned.transform(turned.findCanonicalOrientation(digest));
			if (canonical == null) {
				canonical = turned.getHash();
			}
			assertArrayEquals(orientation.name(), canonical, turned.getHash());
		}
		assertTrue(level.getCanonicalOrientation() != null);
	}
}
