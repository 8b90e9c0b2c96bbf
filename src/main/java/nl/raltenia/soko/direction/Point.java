package nl.raltenia.soko.direction;

/**
 * An immutable cell position on a board. x and y are the column and row; column and row hold the
 * same values.
 */
public final class Point {
	public final int x;
	public final int y;
	/**
	 * column and row always equal x and y.
	 */
	public final int column;
	public final int row;

	public Point(int x, int y) {
		this.x = x;
		this.y = y;
		this.column = x;
		this.row = y;
	}

	/**
	 * The point distance cells away in the given direction; a negative distance goes the other way.
	 */
	public Point offset(int direction, int distance) {
		switch (direction) {
		case Direction.UP:
			return new Point(x, y - distance);
		case Direction.DOWN:
			return new Point(x, y + distance);
		case Direction.LEFT:
			return new Point(x - distance, y);
		case Direction.RIGHT:
			return new Point(x + distance, y);
		default:
			// Only the four Direction constants are accepted.
			throw new AssertionError("Invalid direction: " + direction);
		}
	}

	public Point neighbor(int direction) {
		return offset(direction, 1);
	}

	public boolean sameAs(Point other) {
		// A null point is never the same as this one.
		return other != null && other.x == x && other.y == y;
	}

	/**
	 * Moves this cell the way Board.transform moves the board.
	 * 
	 * @param width
	 *            the board's width before the transform
	 * @param height
	 *            the board's height before the transform
	 */
	public Point transform(Board.Orientation orientation, int width, int height) {
		// Example for ROTATE90 on a board 3 wide and 2 high: (0, 0) becomes (1, 0), on a turned
		// board that is 2 wide and 3 high. A null orientation throws NullPointerException in the
		// switch.
		switch (orientation) {
		case ROTATE90:
			return new Point(height - 1 - y, x);
		case ROTATE180:
			return new Point(width - 1 - x, height - 1 - y);
		case ROTATE270:
			return new Point(y, width - 1 - x);
		case FLIP:
			return new Point(x, height - 1 - y);
		case ROTATE90FLIP:
			return new Point(height - 1 - y, width - 1 - x);
		case ROTATE180FLIP:
			return new Point(width - 1 - x, y);
		case ROTATE270FLIP:
			return new Point(y, x);
		default:
			// Any orientation not listed returns this same point.
			return this;
		}
	}
}
