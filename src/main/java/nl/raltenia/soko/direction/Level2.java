package nl.raltenia.soko.direction;

/**
 * A board as the field view reads it.
 */
public interface Level2 {
	int getWidth();

	int getHeight();

	int get(int x, int y);

	int get(Point coords);

	boolean contains(Point coords);

	/**
	 * Returns null when the board has no player; RotatedLevel passes that null on.
	 */
	Point findPlayer();
}
