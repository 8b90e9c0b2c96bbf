package nl.raltenia.soko.direction;

/**
 * Converts between board characters and cell values.
 */
public class CellSymbols {
	/**
	 * @return the cell value of a board character, 0 for a character that is not one
	 */
	public static int fromChar(char c) {
		// Each cell value is a distinct power of two. Space, dash and underscore all read as floor
		// (1).
		switch (c) {
		case ' ':
		case '-':
		case '_':
			return 1;
		case '.':
			return 2;
		case '$':
			return 4;
		case '*':
			return 8;
		case '@':
			return 16;
		case '+':
			return 32;
		case '#':
			return 64;
		default:
			return 0;
		}
	}

	/**
	 * @return the board character of a cell value; 0, no cell, is a space
	 */
	public static char getSymbol(int value) {
		// Floor (1), no cell (0) and any unknown value all give a space, so
		// getSymbol(fromChar('-')) is ' '.
		switch (value) {
		case 2:
			return '.';
		case 4:
			return '$';
		case 8:
			return '*';
		case 16:
			return '@';
		case 32:
			return '+';
		case 64:
			return '#';
		default:
			return ' ';
		}
	}
}
