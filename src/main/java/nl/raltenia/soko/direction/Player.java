package nl.raltenia.soko.direction;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

import nl.raltenia.soko.database.LevelDatabase;

/**
 * Holds the board together with two history stacks: moves for what has been played and undoneMoves
 * for what redo can replay. The top of undoneMoves is always the next move to redo.
 */
public class Player implements Parcelable, Cloneable, Game {

	public enum OptimizeMethod {
		MOVES, PUSHES
	};

	
	/**
	 * One box position in the push search. parent is the cell the player stands on, which starts
	 * as the player's real cell. path lists push directions and is only filled when a path is
	 * reconstructed.
	 */
	private static final class SearchState {
		Point position;
		int moves;
		int pushes;
		Point parent;
		ArrayList<Integer> path;
	}

	/**
	 * Best cost seen per box cell and push direction, indexed [row][column][direction - 1]. A
	 * value of -1 means the entry has not been reached yet.
	 */
	private static final class CellCost {
		int moves;
		int pushes;
	}

	/**
	 * pushes counts direction changes along a walk, not box pushes.
	 */
	private static final class SearchNode {
		public int column, row, moves, direction, pushes;

	}

	/**
	 * Case is kept, so upper-case push steps stay upper case. A character whose transformed
	 * direction is not 1 to 4 is dropped without an error.
	 */
	protected static String transformUdlr(String path, Board.Orientation transform) {
		StringBuilder ret = new StringBuilder();
		for (char c : path.toCharArray()) {
			int dir = Direction.parseDirection(c);
			dir = Direction.transform(dir, transform);
			if (Character.isUpperCase(c)) {
				switch (dir) {
				case Direction.UP:
					ret.append('U');
					break;
				case Direction.DOWN:
					ret.append('D');
					break;
				case Direction.LEFT:
					ret.append('L');
					break;
				case Direction.RIGHT:
					ret.append('R');
					break;
				}
			} else {
				switch (dir) {
				case Direction.UP:
					ret.append('u');
					break;
				case Direction.DOWN:
					ret.append('d');
					break;
				case Direction.LEFT:
					ret.append('l');
					break;
				case Direction.RIGHT:
					ret.append('r');
					break;
				}
			}
		}
		return ret.toString();
	}

	private Stack<SavedState> moves = new Stack<SavedState>();
	private Stack<SavedState> undoneMoves = new Stack<SavedState>();
	private Board board;

	/**
	 * Searches the pushes that bring the box at {@code from} to {@code to},
	 * recording the best costs found per cell and direction in {@code costs}.
	 * Returns the reconstructed moves if requested and a path was found,
	 * otherwise null.
	 */
	private ArrayList<SavedState> search(CellCost costs[][][], Point from, Point to, OptimizeMethod optimizeMethod,
			boolean reconstructPath) throws CloneNotSupportedException {
		Queue<SearchState> fringe = new LinkedList<SearchState>();
		LinkedList<SearchState> goals = new LinkedList<SearchState>();

		int[][] distance = new int[board.getHeight()][board.getWidth()];
		int[][][] pushDistance = new int[board.getHeight()][board.getWidth()][4];

		SearchState initial = new SearchState();
		initial.position = from;
		initial.moves = 0;
		initial.pushes = 0;
		initial.parent = board.findPlayer();
		initial.path = new ArrayList<Integer>();

		if (initial.parent == null) {
			// no player was found, cannot compute search problem
			return null;
		}

		fringe.add(initial);

		Board boardClone = (Board) board.clone();

		// The player and the searched box are taken off the clone so the flood fill sees both
		// cells as free. Each state then puts its box back when it is polled and removes it again
		// after its pushes are tried, so the clone is the same at every poll.
		boardClone.set(initial.parent, boardClone.get(initial.parent) >> 4);
		boardClone.set(from, boardClone.get(from) >> 2);

		while (!fringe.isEmpty()) {
			SearchState s = fringe.poll();

			if (s.position.sameAs(to)) {
				// we found a target state
				goals.add(s);
			}

			boardClone.set(s.position, boardClone.get(s.position) << 2);
			boolean first = true;

			for (int i = 1; i <= 4; i++) {
				Point push = s.position.offset(i, 1);
				Point start = s.position.offset(Direction.opposite(i), 1);

				// is the start inside the board and not a wall?
				if (boardClone.contains(start) && (boardClone.get(start) & 0x33) != 0) {
					// can the player reach the start cell?
					int totalPushes;
					// distance still holds the flood fill of an earlier state until this state
					// runs its own, so the shortcut below is only used once first is false.
					boolean currentPositionReached = false;
					if (s.parent.sameAs(start)) {
						currentPositionReached = true;
						totalPushes = 0;
					} else if (!first && distance[start.row][start.column] != -1) {
						currentPositionReached = true;
						totalPushes = distance[start.row][start.column];
					} else {
						// distances from the player are computed once per state
						boardClone.floodFill(distance, s.parent, start, 76);
						first = false;

						if (distance[start.row][start.column] != -1) {
							currentPositionReached = true;
							totalPushes = distance[start.row][start.column];
						} else {
							currentPositionReached = false;
							totalPushes = 0;
						}
					}

					if (currentPositionReached) {
						CellCost cost = costs[s.position.row][s.position.column][i - 1];

						boolean updateCost = false;

						// moves grows by one per push. pushes adds the walk to the start cell plus
						// the push itself, as set below. A state is only queued again when it
						// strictly improves the stored cost, which keeps the loop finite.
						if (cost.moves != -1) {
							if (optimizeMethod == OptimizeMethod.MOVES && (cost.pushes > s.pushes + totalPushes || 
									(cost.pushes == s.pushes + totalPushes && cost.moves > s.moves))) {
								// update cost only if we have more pushes or an equal amount of pushes and more moves
								updateCost = true;
							}
							if (optimizeMethod == OptimizeMethod.PUSHES && (cost.moves > s.moves || 
									(cost.moves == s.moves && cost.pushes > s.pushes + totalPushes))) {
								// update cost only if we have more moves or an equal amount of moves and more pushes
								updateCost = true;
							}
						} else {
							updateCost = true;
						}

						if (updateCost) {
							// no previous solution or a better one found
							cost.moves = s.moves;
							cost.pushes = s.pushes + totalPushes;

							// is the new cell inside the board and not a wall?
							if (boardClone.contains(push) && (boardClone.get(push) & 0x33) != 0) {
								// we can search further

								SearchState n = new SearchState();
								n.position = push;
								n.moves = s.moves + 1;
								n.pushes = totalPushes + s.pushes + 1;
								n.parent = s.position;
								if (reconstructPath) {
									n.path = new ArrayList<Integer>();
									n.path.addAll(s.path);
									n.path.add(i);
								}

								fringe.add(n);
							}
						}
					}
				}
			}

			boardClone.set(s.position, boardClone.get(s.position) >> 2);
		}

		if (reconstructPath) {
			// pick the best goal and reconstruct its path

			SearchState target = null;

			for (SearchState st : goals) {
				if (target == null)
					target = st;
				else {
					if (optimizeMethod == OptimizeMethod.MOVES
							&& (st.pushes < target.pushes || (st.pushes == target.pushes && st.moves < target.moves)))
						target = st;
					if (optimizeMethod == OptimizeMethod.PUSHES
							&& (st.moves < target.moves || (st.moves == target.moves && st.pushes < target.pushes)))
						target = st;
				}
			}

			if (target == null) {
				return null;
			} else {
				// retPath is built back to front: each walk and push is inserted at index 0. The
				// first step ends up last, where the undoneMoves stack will pop it first.
				ArrayList<SavedState> retPath = new ArrayList<SavedState>(target.pushes);

				// we found the best solution, reconstruct now
				Board b = (Board) board.clone();

				Point p = b.findPlayer();
				Stack<SavedState> moves = new Stack<SavedState>();

				Point prev = from;
				for (Integer dir : target.path) {
					Point start = prev.neighbor(Direction.opposite(dir));

					// The walk is searched from the push's start cell back to the player, so
					// reconstructPath can follow falling distances forward from p.
					if (!p.sameAs(start)) {
						computePushDistances(b, distance, pushDistance, start, p, Direction.opposite(dir));

						if (distance[p.row][p.column] != -1) {
							moves.clear();
							reconstructPath(distance, pushDistance, p, moves);
							retPath.addAll(0, moves);
						} else {
							throw new AssertionError();
						}
					}

					SavedState push = new SavedState();
					push.direction = dir;
					push.moved = true;
					push.pushed = true;
					retPath.add(0, push);

					Point pushed = prev.neighbor(dir);

					// prev still holds the box. One shift by 2 there clears the box and puts the
					// player in, just as the two shifts in move() do.
					b.set(p, b.get(p) >> 4);
					b.set(prev, b.get(prev) << 2);
					b.set(pushed, b.get(pushed) << 2);

					p = prev;
					prev = pushed;
				}

				return retPath;
			}
		} else {
			return null;
		}
	}

	/**
	 * Breadth-first walk from start that never enters boxes. partial[y][x][d - 1] keeps the fewest
	 * direction changes for reaching (x, y) at its shortest distance while heading in direction d.
	 * Direction codes: 1 up, 2 left, 3 right, 4 down.
	 */
	private void computePushDistances(Board b, int[][] distance, int[][][] partial, Point start, Point to, int direction) {
		int columns = b.getWidth();
		int rows = b.getHeight();

		// set all cells to not visited
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < columns; x++) {
				distance[y][x] = -1;
				for (int j = 0; j < 4; j++)
					partial[y][x][j] = Integer.MAX_VALUE;
			}
		}

		Queue<SearchNode> queue = new LinkedList<SearchNode>();
		SearchNode current, next = null;

		current = new SearchNode();
		current.column = start.column;
		current.row = start.row;
		current.moves = 0;
		current.direction = direction;
		current.pushes = 0;

		distance[current.row][current.column] = 0;
		queue.add(current);

		int maxGoalDistance = Integer.MAX_VALUE;

		while (!queue.isEmpty()) {
			current = queue.remove();

			for (int i = 1; i <= 4; i++) {
				int x, y;
				switch (i) {
				case Direction.UP:
					x = current.column;
					y = current.row - 1;
					break;
				case Direction.DOWN:
					x = current.column;
					y = current.row + 1;
					break;
				case Direction.LEFT:
					x = current.column - 1;
					y = current.row;
					break;
				case Direction.RIGHT:
					x = current.column + 1;
					y = current.row;
					break;
				default:
					throw new AssertionError();
				}

				// A step costs a turn unless it keeps the current heading. When direction is 0,
				// every first step costs one.
				int totalPushes = current.pushes + (current.direction == i ? 0 : 1);

				if (x >= 0 && y >= 0 && x < columns && y < rows && (b.get(x, y) & 0x4c) == 0
						&& (distance[y][x] == -1 || (distance[y][x] == current.moves + 1 && partial[y][x][i - 1] > totalPushes))) {
					// cell is a valid place to go, not visited yet or
					// on optimal path

					distance[y][x] = current.moves + 1;
					partial[y][x][i - 1] = totalPushes;

					if (x == to.column && y == to.row) {
						// This is the goal distance minus one. If the goal is first reached at
						// distance 5, only cells up to distance 4 are expanded further. Cells at
						// distance 5 can still get better turn counts from other neighbours at
						// distance 4.
						maxGoalDistance = current.moves + 1 - 1;
					}

					if (distance[y][x] <= maxGoalDistance) {
						next = new SearchNode();
						next.column = x;
						next.row = y;
						next.moves = distance[y][x];
						next.direction = i;
						next.pushes = totalPushes;
						queue.add(next);
					}
				}
			}
		}
	}

	private void reconstructPath(int[][] distance, int[][][] partial, Point from, Stack<SavedState> moves) {
		int x = from.column;
		int y = from.row;
		int previous = 0;

		int length = distance[y][x];

		// Steps from the player toward the search start, one distance lower each step. The search
		// ran the other way, so moving up here reads the entry for arriving downward (index 3).
		// The other directions pair up the same way: left with 2, right with 1, down with 0.
		while (length > 0) {
			length--;
			int dir = 0;
			int cost = Integer.MAX_VALUE;

			if (y != 0 && distance[y - 1][x] == length) {
				dir = Direction.UP;
				cost = partial[y][x][3];
			}
			if (x != 0 && distance[y][x - 1] == length && partial[y][x][2] < cost) {
				dir = Direction.LEFT;
				cost = partial[y][x][2];
			}
			if (x + 1 < board.getWidth() && distance[y][x + 1] == length && partial[y][x][1] < cost) {
				dir = Direction.RIGHT;
				cost = partial[y][x][1];
			}
			if (y + 1 < board.getHeight() && distance[y + 1][x] == length && partial[y][x][0] < cost) {
				dir = Direction.DOWN;
				cost = partial[y][x][0];
			}

			// moves in the previous direction take precedence over new directions
			if (previous == Direction.UP && y != 0 && distance[y - 1][x] == length && partial[y][x][3] - 1 <= cost) {
				dir = Direction.UP;
			}
			if (previous == Direction.LEFT && x != 0 && distance[y][x - 1] == length && partial[y][x][2] - 1 <= cost) {
				dir = Direction.LEFT;
			}
			if (previous == Direction.RIGHT && x + 1 < board.getWidth() && distance[y][x + 1] == length
					&& partial[y][x][1] - 1 <= cost) {
				dir = Direction.RIGHT;
			}
			if (previous == Direction.DOWN && y + 1 < board.getHeight() && distance[y + 1][x] == length
					&& partial[y][x][0] - 1 <= cost) {
				dir = Direction.DOWN;
			}

			// Keeping the previous heading is allowed at up to one turn more than the best,
			// because going straight saves that turn on the next step. If no neighbour is one step
			// closer, dir stays 0 and the AssertionError is thrown.
			previous = dir;
			switch (dir) {
			case Direction.UP:
				y--;
				break;
			case Direction.LEFT:
				x--;
				break;
			case Direction.RIGHT:
				x++;
				break;
			case Direction.DOWN:
				y++;
				break;
			default:
				throw new AssertionError();
			}

			SavedState m = new SavedState();
			m.direction = dir;
			m.moved = true;
			moves.add(0, m);
		}
	}

	/**
	 * Index 0 is the last move redo will reach, and the top is the next one. With a single move,
	 * that move is both first and last of its run. With two moves, none is inside the run.
	 */
	private void updateUndoneFlags() {
		if (undoneMoves.size() > 0) {
			undoneMoves.get(0).lastOfRun = true;
			for (int i = 1; i < undoneMoves.size() - 1; i++) {
				undoneMoves.get(i).insideRun = true;
			}
			undoneMoves.get(undoneMoves.size() - 1).firstOfRun = true;
		}
	}

	public String toUdlrString(boolean compact) {
		StringBuilder toReturn = new StringBuilder();
		boolean hasPush = false;
		for (SavedState m : moves) {
			if (m.pushed) {
				hasPush = true;
				switch (m.direction) {
				case Direction.UP:
					toReturn.append('U');
					break;
				case Direction.LEFT:
					toReturn.append('L');
					break;
				case Direction.RIGHT:
					toReturn.append('R');
					break;
				case Direction.DOWN:
					toReturn.append('D');
					break;
				}
				continue;
			}

			// In compact form, walking before the first push is left out.
			if (compact && !hasPush) {
				continue;
			}

			switch (m.direction) {
			case Direction.UP:
				toReturn.append('u');
				break;
			case Direction.LEFT:
				toReturn.append('l');
				break;
			case Direction.RIGHT:
				toReturn.append('r');
				break;
			case Direction.DOWN:
				toReturn.append('d');
				break;
			}
		}
		return toReturn.toString();
	}

	public Board getBoard() {
		return board;
	}

	@Override
	public SavedState move(int direction) {
		SavedState saved = new SavedState();
		saved.direction = direction;
		saved.firstOfRun = true;
		saved.lastOfRun = true;

		Point player = board.findPlayer();

		if (player != null) {
			// The push is tried first because it frees from, which lets the empty-space check
			// below move the player. When a box is in front but cannot move, from stays occupied
			// and nothing happens.
			Point from = player.offset(direction, 1);
			Point to = player.offset(direction, 2);

			// a box in front and free space behind it
			if (board.contains(to) && (board.get(from) & 0xc) != 0 && (board.get(to) & 3) != 0) {
				board.set(to, board.get(to) << 2);
				board.set(from, board.get(from) >> 2);

				saved.pushed = true;
			}
			// there is an empty space in front
			if (board.contains(from) && (board.get(from) & 3) != 0) {
				board.set(from, board.get(from) << 4);
				board.set(player, board.get(player) >> 4);

				saved.moved = true;
			}
			// is the level complete?
			if (board.isComplete()) {
				saved.completed = true;
			}

			// Only a move that actually happened is recorded, and it drops the redo history.
			// completed is set from the board state even when nothing moved.
			if (saved.isMoved()) {
				moves.push(saved);
				undoneMoves.clear();
			}
		}

		return saved;
	}

	public void saveSolution(Context context) throws CloneNotSupportedException, NoSuchAlgorithmException {
		Player solution = (Player) this.clone();
		if (solution.getBoard().findPlayer() != null) {
			// The solution is stored from the position just before the first push: the walk
			// leading up to it is replayed, but the push is not.
			solution.undoAll();
			while (solution.canRedo() && !solution.undoneMoves.peek().pushed) {
				solution.redo();
			}

			Board b = solution.getBoard();
			Point p = trimAndMarkReachable(b);

			Board.Orientation canonical = b.getCanonicalOrientation();
			// The player is transformed with the width and height from before applyLayout, so this
			// must stay ahead of it.
			Point player = p.transform(canonical, b.getWidth(), b.getHeight());
			solution.applyLayout(canonical);

			byte[] hash = b.getHash();
			Player pUdlr = (Player) this.clone();
			pUdlr.applyLayout(canonical);
			String path = pUdlr.toUdlrString(true);

			LevelDatabase.storeSolution(context, hash, player.column, player.row, pUdlr.getBoard().isComplete(),
					pUdlr.countPushes(), pUdlr.countPushDirectionChanges(), pUdlr.countPushGroups(), pUdlr.countDistinctPushes(), path);
		}
	}

	/**
	 * Trims the board, then gives every reachable cell the player mark. Player starts that differ
	 * only within one reachable area then give the same board and the same hash.
	 * 
	 * @return the player's cell on the trimmed board
	 */
	static Point trimAndMarkReachable(Board b) {
		b.trim();
		Point p = b.findPlayer();
		int[][] v = b.distanceMap(p, null, 76);
		for (int y = 0; y < b.getHeight(); y++) {
			for (int x = 0; x < b.getWidth(); x++) {
				if (v[y][x] != -1 && (b.get(x, y) & 0x30) == 0) {
					b.set(x, y, b.get(x, y) << 4);
				}
			}
		}
		return p;
	}

	protected void appendMoves(String udlr) {
		for (char c : udlr.toCharArray()) {
			int dir = Direction.parseDirection(c);
			if (!move(dir).isMoved()) {
				throw new AssertionError("appendUDLRString: cannot append " + c);
			}
		}
	}

	public void applyLayout(Board.Orientation transform) {
		board.transform(transform);
		for (SavedState m : moves) {
			m.direction = Direction.transform(m.direction, transform);
		}
	}

	public void setBoard(Board board) {
		this.board = board;
	}

	/**
	 * The move's flags are not checked against the board, and undoneMoves is left alone, which is
	 * what lets redo use this.
	 */
	public void applyMove(SavedState move) {
		Point player = board.findPlayer();
		if (player == null) {
			throw new AssertionError("No player found!");
		}

		Point from = player.offset(move.direction, 1);
		Point to = player.offset(move.direction, 2);

		if (move.pushed) {
			board.set(to, board.get(to) << 2);
			board.set(from, board.get(from) >> 2);
		}
		if (move.moved) {
			board.set(from, board.get(from) << 4);
			board.set(player, board.get(player) >> 4);
		}

		moves.push(move);
	}

	@Override
	public boolean canReach(Point to) {
		return canReachViaDirection(to, 0);
	}

	protected boolean canReachViaDirection(Point to, int via) {
		Point from = board.findPlayer();

		if (from == null)
			return false;

		int[][] v = new int[board.getHeight()][board.getWidth()];
		int[][][] pushes = new int[board.getHeight()][board.getWidth()][4];

		// The search runs from the target back to the player. A first step opposite to via costs
		// no turn, which favours walks whose last step into the target goes in direction via.
		int startDirection = (via != 0 ? Direction.opposite(via) : 0);

		// search from the target back to the player
		computePushDistances(board, v, pushes, to, from, startDirection);
		if (v[from.row][from.column] == -1)
			return false;

		// A found walk replaces the whole redo history.
		undoneMoves.clear();
		reconstructPath(v, pushes, from, undoneMoves);
		updateUndoneFlags();
		return true;
	}

	@Override
	public boolean solve(Point start, Point target, OptimizeMethod optimize) throws CloneNotSupportedException {
		CellCost cost[][][] = new CellCost[board.getHeight()][board.getWidth()][4];
		for (int i = 0; i < board.getHeight(); i++)
			for (int j = 0; j < board.getWidth(); j++)
				for (int k = 0; k < 4; k++) {
					cost[i][j][k] = new CellCost();
					cost[i][j][k].moves = -1;
					cost[i][j][k].pushes = -1;
				}

		ArrayList<SavedState> path = search(cost, start, target, optimize, true);

		if (path != null) {
			undoneMoves.clear();
			undoneMoves.addAll(path);
			updateUndoneFlags();
			return true;
		} else {
			return false;
		}
	}

	public int getMoveCount() {
		return moves.size();
	}

	public boolean canApplyUdlr(String udlr) {
		for (final char c : udlr.toCharArray()) {
			if (Direction.isDirectionChar(c)) {
				int dir = Direction.parseDirection(c);
				if (!move(dir).isMoved()) {
					return false;
				}
			}
		}

		return true;
	}

	@Override
	public boolean[][] getReachableCells(Point start) throws CloneNotSupportedException {
		CellCost cost[][][] = new CellCost[board.getHeight()][board.getWidth()][4];
		for (int i = 0; i < board.getHeight(); i++)
			for (int j = 0; j < board.getWidth(); j++)
				for (int k = 0; k < 4; k++) {
					cost[i][j][k] = new CellCost();
					cost[i][j][k].moves = -1;
					cost[i][j][k].pushes = -1;
				}

		// A cell is marked when, with the box on it, the player can reach the cell behind it for
		// some push, even if that push itself is blocked.
		search(cost, start, null, OptimizeMethod.PUSHES, false);

		boolean[][] reachable = new boolean[board.getHeight()][board.getWidth()];

		for (int i = 0; i < board.getHeight(); i++)
			for (int j = 0; j < board.getWidth(); j++)
				for (int k = 0; k < 4; k++)
					reachable[i][j] = cost[i][j][k].moves != -1 | reachable[i][j];

		return reachable;
	}

	public int countPushes() {
		int pushes = 0;
		for (SavedState m : moves) {
			pushes = m.pushed ? pushes + 1 : pushes;
		}
		return pushes;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// The board, both stacks and each saved state are copied, so the clone can undo and redo
		// without changing this player.
		Player ret = (Player) super.clone();
		ret.board = (Board) this.board.clone();
		ret.moves = new Stack<SavedState>();
		ret.undoneMoves = new Stack<SavedState>();
		for (SavedState move : this.moves) {
			ret.moves.add((SavedState) move.clone());
		}
		for (SavedState move : this.undoneMoves) {
			ret.undoneMoves.add((SavedState) move.clone());
		}
		return ret;
	}

	public int countPushDirectionChanges() {
		// Any walking move resets the direction, so the first push after a walk always counts. For
		// example, RRuRL gives 3.
		int direction = 0;
		int dirChanges = 0;
		for (SavedState m : moves) {
			if (m.pushed) {
				if (m.direction != direction) {
					dirChanges++;
				}
				direction = m.direction;
			} else {
				// a move without a push - reset indicated direction to 0
				direction = 0;
			}
		}
		return dirChanges;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public int countDistinctPushes() {
		int distinctPushes = 0;
		// A push counts unless the player steps into the cell the box was just pushed into, which
		// happens only when the same box is pushed straight on. RRR gives 1, and RRU gives 2.
		Point location = new Point(0, 0);
		Point lastDifferent = null;
		for (SavedState m : moves) {
			location = location.offset(m.direction, 1);

			if (m.pushed) {
				distinctPushes = location.sameAs(lastDifferent) ? distinctPushes : distinctPushes + 1;
				lastDifferent = location.offset(m.direction, 1);
			}
		}

		return distinctPushes;
	}

	public int countPushGroups() {
		// Counts runs of consecutive pushes. For example, RRuR gives 2.
		int groups = 0;
		boolean lastPushed = false;

		for (SavedState m : moves) {
			if (m.pushed && !lastPushed) {
				groups++;
			}
			lastPushed = m.pushed;
		}

		return groups;
	}

	public void undoAll() {
		while (getMoveCount() > 0)
			undo();
	}

	public SavedState undo() {
		if (canUndo()) {
			SavedState move = moves.pop();
			Point from = board.findPlayer();
			if (from == null) {
				throw new AssertionError("No player found!");
			}
			// The player steps back first, because a pushed box returns to the cell the player is
			// leaving.
			if (move.moved) {
				board.set(from, board.get(from) >> 4);
				board.set(from.offset(move.direction, -1), board.get(from.offset(move.direction, -1)) << 4);
			}
			if (move.pushed) {
				board.set(from, board.get(from) << 2);
				board.set(from.offset(move.direction, 1), board.get(from.offset(move.direction, 1)) >> 2);
			}
			undoneMoves.add(move);
			return move;
		}

		return null;
	}

	public SavedState redo() {
		if (canRedo()) {
			SavedState move = undoneMoves.pop();
			applyMove(move);
			return move;
		}

		return null;
	}

	public boolean canUndo() {
		return moves.size() > 0;
	}

	public boolean canRedo() {
		return undoneMoves.size() > 0;
	}

	public void updateMoveFlags() {
		// Important: first of every move that pushes something
		// and last of every durable set of moves for a specific
		// direction should not be inside a run.

		Point to = new Point(0, 0);
		for (SavedState m : moves) {
			m.firstOfRun = false;
			m.insideRun = false;
			m.lastOfRun = false;
		}

		if (moves.size() > 0) {
			moves.get(0).firstOfRun = true;
		}

		SavedState last = null;
		Point lastPushedDifferent = null;

		for (SavedState m : moves) {
			to = to.offset(m.direction, 1);

			// A push that does not continue the previous push straight on starts a new run. The
			// last push of the old run ends it, and the move after it starts the next one.
			if (m.pushed && !to.sameAs(lastPushedDifferent) && last != null) {
				// previous direction has changed due to a push
				// (a push is always a significant one)

				// the latest direction is not significant yet
				last.lastOfRun = true;

				int i = moves.indexOf(last);
				if (i != -1 && moves.size() > i + 1) {
					moves.get(i + 1).firstOfRun = true;
				}
			}

			if (m.pushed) {
				// get first location after most recent push
				lastPushedDifferent = to.offset(m.direction, 1);
				last = m;
			}
		}
		if (last != null) {
			last.lastOfRun = true;
		}

		for (SavedState m : moves) {
			m.insideRun = !(m.firstOfRun || m.lastOfRun);
		}
	}

	/* Implementation of Parcelable interface */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The read order in CREATOR must match this write order: moves, undoneMoves, then board.
		dest.writeTypedList(moves);
		dest.writeTypedList(undoneMoves);
		dest.writeParcelable(board, flags);
	}

	public static final Parcelable.Creator<Player> CREATOR = new Parcelable.Creator<Player>() {
		public Player createFromParcel(Parcel in) {
			return readFromParcel(in);
		}

		public Player readFromParcel(Parcel in) {
			Player loaded = new Player();
			in.readTypedList(loaded.moves, SavedState.CREATOR);
			in.readTypedList(loaded.undoneMoves, SavedState.CREATOR);
			loaded.board = in.readParcelable(Board.class.getClassLoader());
			return loaded;
		};

		public Player[] newArray(int size) {
			return createArray(size);
		}

		public Player[] createArray(int size) {
			return new Player[size];
		}

	};
	/* End Implementation of Parcelable interface */
}
