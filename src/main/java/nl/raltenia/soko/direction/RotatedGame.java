package nl.raltenia.soko.direction;

/**
 * A player seen turned 90 degrees clockwise. Points and directions of the view are turned back
 * before they reach the player, and what comes back is turned to the view.
 */
public class RotatedGame implements Game {
	private final Player player;
	private final RotatedLevel level;

	public RotatedGame(Player player) {
		this.player = player;
		this.level = new RotatedLevel(player.getBoard());
	}

	@Override
	public SavedState move(int direction) {
		try {
			// A copy, so the player's own history keeps the board's direction.
			SavedState state = (SavedState) player.move(Direction.transform(direction, Board.Orientation.ROTATE270)).clone();
			// ROTATE90 turns the board's direction back to the view's; it undoes the ROTATE270
			// applied on the way in.
			state.direction = Direction.transform(state.direction, Board.Orientation.ROTATE90);
			return state;
		} catch (CloneNotSupportedException e) {
			// move declares no checked exceptions, so a failed clone is rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean canReach(Point to) {
		return player.canReach(level.toBoard(to));
	}

	@Override
	public boolean solve(Point start, Point target, Player.OptimizeMethod optimize) throws CloneNotSupportedException {
		return player.solve(level.toBoard(start), level.toBoard(target), optimize);
	}

	@Override
	public boolean[][] getReachableCells(Point start) throws CloneNotSupportedException {
		boolean[][] cells = player.getReachableCells(level.toBoard(start));
		// The result is indexed [y][x] at the view's size. For example, a board 9 wide and 5 high
		// gives 9 rows of 5.
		boolean[][] result = new boolean[level.getHeight()][level.getWidth()];
		for (int y = 0; y < level.getHeight(); y++) {
			for (int x = 0; x < level.getWidth(); x++) {
				Point p = level.toBoard(new Point(x, y));
				// cells is indexed by board row, then board column.
				result[y][x] = cells[p.y][p.x];
			}
		}
		return result;
	}
}
