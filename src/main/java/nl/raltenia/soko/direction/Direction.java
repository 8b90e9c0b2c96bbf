package nl.raltenia.soko.direction;

/**
 * All possible directions. Also contains utility methods to parse, invert and transform directions.
 * 
 */
public class Direction {

	/**
	 * Parse a character that represents a Direction ('U', 'D', 'L', or 'R') and return an integer that will be usable in the code.
	 * 
	 * @param move
	 *            Character to parse, case-insensitive.
	 * @return One of: Direction.UP, .DOWN, .LEFT or .RIGHT.
	 */
	public static int parseDirection(char move) {
		switch (Character.toUpperCase(move)) {
			case 'U':
				return Direction.UP;
			case 'D':
				return Direction.DOWN;
			case 'L':
				return Direction.LEFT;
			case 'R':
				return Direction.RIGHT;
			default:
				throw new AssertionError("Invalid Direction char: " + move);
		}
	}

	/**
	 * Report whether the character given might be a valid direction (consumed by Direction.parseDirection).
	 * 
	 * @param direction
	 *            character to be tested.
	 * @return true if the character represents a direction.
	 */
	public static boolean isDirectionChar(char direction) {
		switch (Character.toUpperCase(direction)) {
			case 'U':
			case 'D':
			case 'L':
			case 'R':
				return true;
			default:
				return false;
		}
	}

	/**
	 * Return the opposite Direction of a given Direction.
	 * 
	 * @param direction
	 *            One of: Direction.UP, .DOWN, .LEFT or .RIGHT.
	 * @return The opposite Direction.
	 */
	public static int opposite(int direction) {
		switch (direction) {
			case Direction.UP:
				return Direction.DOWN;
			case Direction.DOWN:
				return Direction.UP;
			case Direction.LEFT:
				return Direction.RIGHT;
			case Direction.RIGHT:
				return Direction.LEFT;
			default:
				throw new AssertionError("Invalid direction: " + direction);
		}
	}

	/**
	 * Transform a direction in different ways.
	 * 
	 * @param direction
	 *            One of: Direction.UP, .DOWN, .LEFT or .RIGHT.
	 * @param transform
	 *            The transformation to apply
	 * @return The transformed Direction.
	 */
	public static int transform(int direction, Board.Orientation transform) {
		switch (transform) {
			case ROTATE90:
				switch (direction) {
					case Direction.UP:
						return Direction.RIGHT;
					case Direction.DOWN:
						return Direction.LEFT;
					case Direction.LEFT:
						return Direction.UP;
					case Direction.RIGHT:
						return Direction.DOWN;
					default:
						throw new AssertionError("Invalid direction: " + direction);
				}
			case ROTATE180:
				return opposite(direction);
			case ROTATE270:
				switch (direction) {
					case Direction.UP:
						return Direction.LEFT;
					case Direction.DOWN:
						return Direction.RIGHT;
					case Direction.LEFT:
						return Direction.DOWN;
					case Direction.RIGHT:
						return Direction.UP;
					default:
						throw new AssertionError("Invalid direction: " + direction);
				}
			case FLIP:
				switch (direction) {
					case Direction.UP:
						return Direction.DOWN;
					case Direction.DOWN:
						return Direction.UP;
					case Direction.LEFT:
						return Direction.LEFT;
					case Direction.RIGHT:
						return Direction.RIGHT;
					default:
						throw new AssertionError("Invalid direction: " + direction);
				}
			case ROTATE90FLIP:
				switch (direction) {
					case Direction.UP:
						return Direction.RIGHT;
					case Direction.DOWN:
						return Direction.LEFT;
					case Direction.LEFT:
						return Direction.DOWN;
					case Direction.RIGHT:
						return Direction.UP;
					default:
						throw new AssertionError("Invalid direction: " + direction);
				}
			case ROTATE180FLIP:
				switch (direction) {
					case Direction.UP:
						return Direction.UP;
					case Direction.DOWN:
						return Direction.DOWN;
					case Direction.LEFT:
						return Direction.RIGHT;
					case Direction.RIGHT:
						return Direction.LEFT;
					default:
						throw new AssertionError("Invalid direction: " + direction);
				}
			case ROTATE270FLIP:
				switch (direction) {
					case Direction.UP:
						return Direction.LEFT;
					case Direction.DOWN:
						return Direction.RIGHT;
					case Direction.LEFT:
						return Direction.UP;
					case Direction.RIGHT:
						return Direction.DOWN;
					default:
						throw new AssertionError("Invalid direction: " + direction);
				}
			default:
				return direction;
		}
	}

	/**
	 * Up
	 */
	public static final int UP = 1;
	/**
	 * Left
	 */
	public static final int LEFT = 2;
	/**
	 * Right
	 */
	public static final int RIGHT = 3;
	/**
	 * Down
	 */
	public static final int DOWN = 4;
}
