/*
 * Holds a level's title, author, comment, solved flag and board, and builds the board from text
 * lines. parseBoard reads the run of lines that isBoardLine accepts, starting at a given index,
 * into a 32 by 32 board that grows as needed. It then shrinks the board to the text read and
 * clears floor the player cannot reach. It reports whether the board is valid and where it ended,
 * so the caller can keep reading.
 */
package nl.raltenia.soko.direction;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Level implements Parcelable {
    private String title;

    private String author;

    private String comment;

    private Board board;

    private boolean solved;

    /**
     * A line passes when, after optional spaces, underscores or dashes, it has a '#' followed only
     * by board symbols or fillers; "  #.$@#" passes, "Title: x" fails.
     */
    public static boolean isBoardLine(final String line) {
        return line.matches("[ _-]*#[# .$*@+_-]*");
    }

    public String getTitle() {
        return this.title;
    }

    LevelParseResult parseBoard(final List<String> lines,
            final int startIndex) {
        int lineIndex;
        this.board = new Board(32, 32);
        String currentLine;
        int width = 0;
        boolean valid = true;
        int currentRow = 0;
        // The assignment in the condition loads currentLine, and the loop stops at the first
        // non-board line or the list's end.
        for (lineIndex = startIndex; lineIndex < lines.size()
                && isBoardLine(currentLine = lines.get(lineIndex)); lineIndex++) {
            for (int i = 0; i < currentLine.length(); i++) {
                final int cellValue = CellSymbols.fromChar(currentLine.charAt(i));
                // An unmapped character is still stored, so parsing goes on to the board's end.
                if (cellValue == 0) {
                    valid = false;
                }
                // Points advance one cell at a time, so a single doubling always makes room;
                // resize keeps old cells top-left.
                if (!this.board.contains(new Point(i, currentRow))) {
                    this.board.resize(this.board.getWidth() * 2,
                            this.board.getHeight() * 2);
                }
                this.board.set(i, currentRow, cellValue);
            }
            // After lines of length 5 and 7, width is 6 and the final board is 7 wide.
            width = width < currentLine.length() - 1 ? currentLine.length() - 1
                    : width;
            currentRow++;
        }
        this.board.resize(width + 1, currentRow);
        // Without a player this changes nothing.
        this.board.clearUnreachable();
        LevelParseResult result = new LevelParseResult();
        // Index of the first line after the board.
        result.endIndex = lineIndex;
        // With no board lines, currentRow is 0, so the result is invalid.
        if (this.board.getWidth() < 3 || this.board.getHeight() < 3 || !valid) {
            result.valid = false;
        } else {
            result.valid = true;
        }
        return result;
    }

    public void setTitle(final String value) {
        this.title = value;
    }

    public void setBoard(final Board board) {
        this.board = board;
    }

    public void setSolved(final boolean b) {
        this.solved = b;
    }

    public String getAuthor() {
        return this.author;
    }

    public void setAuthor(final String author) {
        this.author = author;
    }

    public Board getBoard() {
        return this.board;
    }

    public void setComment(final String value) {
        this.comment = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(this.title);
        dest.writeString(this.author);
        dest.writeString(this.comment);
        // The order must match createFromParcel; solved is not written, so a restored level reads
        // false.
        dest.writeParcelable(this.board, flags);
    }

    public static final Parcelable.Creator<Level> CREATOR =
            new Parcelable.Creator<Level>() {
                @Override
                public Level createFromParcel(final Parcel source) {
                    final Level result = new Level();
                    result.title = source.readString();
                    result.author = source.readString();
                    result.comment = source.readString();
                    result.board = source.readParcelable(
                            Board.class.getClassLoader());
                    return result;
                }

                @Override
                public Level[] newArray(final int size) {
                    return new Level[size];
                }
            };

    public boolean isSolved() {
        return this.solved;
    }

    public static final class LevelParseResult {
        public boolean valid;

        public int endIndex;
    }
}
