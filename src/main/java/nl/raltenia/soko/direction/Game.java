package nl.raltenia.soko.direction;

/**
 * The moves the field view asks of a player.
 */
public interface Game {
	/**
	 * Points and directions are in the caller's view. RotatedGame turns them to the board before
	 * passing them on.
	 */
	SavedState move(int direction);

	boolean canReach(Point to);

	boolean solve(Point start, Point target, Player.OptimizeMethod optimize) throws CloneNotSupportedException;

	boolean[][] getReachableCells(Point start) throws CloneNotSupportedException;
}
