package nl.raltenia.soko.direction;

/**
 * A board seen turned 90 degrees clockwise, as Board.Orientation.ROTATE90 turns it.
 */
public class RotatedLevel implements Level2 {
	private final Board board;

	public RotatedLevel(Board board) {
		this.board = board;
	}

	/**
	 * The board cell shown at a cell of this view.
	 */
	Point toBoard(Point view) {
		// The view's size is passed because transform takes the size before turning. For example,
		// in a view 5 wide and 9 high, cell (0, 0) is board cell (0, 4).
		return view.transform(Board.Orientation.ROTATE270, getWidth(), getHeight());
	}

	@Override
	public int getWidth() {
		// Width and height swap, since the view is turned a quarter.
		return board.getHeight();
	}

	@Override
	public int getHeight() {
		return board.getWidth();
	}

	@Override
	public int get(int x, int y) {
		return board.get(toBoard(new Point(x, y)));
	}

	@Override
	public int get(Point coords) {
		return board.get(toBoard(coords));
	}

	@Override
	public boolean contains(Point coords) {
		// Bounds are checked against the view's size, not the board's.
		return coords.x >= 0 && coords.x < getWidth() && coords.y >= 0 && coords.y < getHeight();
	}

	@Override
	public Point findPlayer() {
		Point player = board.findPlayer();
		// The board's own size is passed, since that is the size before the ROTATE90 turn.
		return player == null ? null : player.transform(Board.Orientation.ROTATE90, board.getWidth(), board.getHeight());
	}
}
