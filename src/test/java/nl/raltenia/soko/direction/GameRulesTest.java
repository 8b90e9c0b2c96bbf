/*
 * Robolectric tests for the game rules in the direction package. Boards are parsed from text rows
 * through LevelCollection, and Player wraps a board to move, push, undo and redo. They cover
 * moving and pushing with undo and redo, path searches that queue steps for redo, dead-cell
 * detection, move counters and UDLR strings, and how points, directions and boards transform under
 * each Orientation. RotatedLevel and RotatedGame are checked to map coordinates and directions
 * onto the underlying Player.
 */
package nl.raltenia.soko.direction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {
	/**
	 * Rows are joined with newlines and parsed as one UTF-8 text level; the first level's board is
	 * returned.
	 */
	static Board board(String... rows) throws Exception {
		LevelCollection levels = new LevelCollection();
		levels.loadText(new ByteArrayInputStream(String.join("\n", rows).getBytes("UTF-8")), "UTF-8");
		return levels.get(0).getBoard();
	}

	static Player player(String... rows) throws Exception {
		Player player = new Player();
		player.setBoard(board(rows));
		return player;
	}

	/**
	 * An open room with the player at (1,2) and boxes at (2,2) and (4,3).
	 */
	static final String[] OPEN = { "########", "#      #", "#@$    #", "#   $  #", "#      #", "########" };

	@Test
	public void moveUndoRedoAndApplyMove() throws Exception {
		// Player at (1,1), with boxes at (2,1) and (3,1) to the right. Left hits the wall, and
		// right fails because two boxes stand in a row.
		Player player = player("#######", "#@$$ .#", "# $ $.#", "#    .#", "#######");
		assertFalse(player.move(Direction.LEFT).isMoved());
		assertFalse(player.move(Direction.RIGHT).isMoved());
		SavedState down = player.move(Direction.DOWN);
		assertTrue(down.isMoved() && !down.pushed);
		// From (1,2), right pushes the box at (2,2) to (3,2), against the box already at (4,2).
		SavedState push = player.move(Direction.RIGHT);
		assertTrue(push.pushed);
		assertEquals(16, player.getBoard().get(2, 2));
		assertEquals(4, player.getBoard().get(3, 2));
		assertEquals(4, player.getBoard().get(4, 2));
		// A second push fails because a box is behind the box.
		assertFalse(player.move(Direction.RIGHT).isMoved());

		// Undo and redo return the same SavedState object that move produced.
		assertEquals(push, player.undo());
		assertEquals(4, player.getBoard().get(2, 2));
		assertEquals(1, player.getBoard().get(3, 2));
		assertEquals(push, player.redo());
		assertEquals(4, player.getBoard().get(3, 2));
		player.undoAll();
		assertTrue(player.getBoard().findPlayer().sameAs(new Point(1, 1)));
		// Once the history is empty, undo returns null.
		assertNull(player.undo());
		player.move(Direction.DOWN);
		// A new move after undoing clears the redo list.
		assertFalse(player.canRedo());

		Player replay = player("#######", "#@$$ .#", "# $ $.#", "#    .#", "#######");
		// Recorded steps replay on a fresh board and count as moves.
		replay.applyMove(down);
		replay.applyMove(push);
		assertEquals(4, replay.getBoard().get(3, 2));
		assertEquals(2, replay.getMoveCount());
	}

	@Test
	public void pushSearchAndWalk() throws Exception {
		// The box at (2,2) goes to the goal at (4,3) in 3 pushes: down one, then right two. solve
		// only queues the steps, and they are played with redo.
		Player player = player("#########", "#@  #  .#", "# $ #####", "#   .   #", "#########");
		assertTrue(player.solve(new Point(2, 2), new Point(4, 3), Player.OptimizeMethod.PUSHES));
		while (player.canRedo()) {
			player.redo();
		}
		assertEquals(8, player.getBoard().get(4, 3));
		assertEquals(3, player.countPushes());

		player.undoAll();
		// The array is indexed [y][x]. (7,1) is shut in by the wall at (4,1) and by row 2, so it
		// cannot be reached and solve fails.
		boolean[][] reachable = player.getReachableCells(new Point(2, 2));
		assertTrue(reachable[3][6]);
		assertTrue(reachable[1][2]);
		assertFalse(reachable[1][7]);
		assertFalse(player.solve(new Point(2, 2), new Point(7, 1), Player.OptimizeMethod.MOVES));

		// canReach also queues steps: from (1,1) around the box to (3,3) takes 4 walking steps,
		// with no pushes.
		assertFalse(player.canReach(new Point(7, 1)));
		assertTrue(player.canReach(new Point(3, 3)));
		int walked = 0;
		while (player.canRedo()) {
			assertFalse(player.redo().pushed);
			walked++;
		}
		assertEquals(4, walked);
		assertTrue(player.getBoard().findPlayer().sameAs(new Point(3, 3)));
	}

	@Test
	public void deadCellsAndDeadlock() throws Exception {
		// The box is at (2,2) and the goal at (4,2). Corners and walls away from the goal row are
		// dead, and row 2 stays live because it leads to the goal.
		Board board = board("######", "#@   #", "# $ .#", "#    #", "######");
		boolean[][] dead = board.getDeadCells();
		assertTrue(dead[1][1] && dead[1][2] && dead[1][4] && dead[3][2] && dead[2][1]);
		assertFalse(dead[2][2] || dead[2][3] || dead[2][4]);
		assertFalse(board.hasDeadlock(dead));
		// Clears (2,2) to 1 and writes 4 at (2,3), a dead cell, so hasDeadlock reports it.
		board.set(2, 2, 1);
		board.set(2, 3, 4);
		assertTrue(board.hasDeadlock(dead));
	}

	@Test
	public void moveCounters() throws Exception {
		Player player = player(OPEN);
		// R,R push the first box to (4,2). d walks to (3,3). R pushes the box at (4,3) to (5,3). U
		// pushes the first box again to (4,1). That is 4 pushes in 5 moves.
		assertTrue(player.canApplyUdlr("RRdRU"));
		assertEquals(5, player.getMoveCount());
		assertEquals(4, player.countPushes());
		assertEquals(3, player.countPushDirectionChanges());
		assertEquals(2, player.countPushGroups());
		assertEquals(3, player.countDistinctPushes());
		assertEquals("RRdRU", player.toUdlrString(false));
		Player walkFirst = player(OPEN);
		assertTrue(walkFirst.canApplyUdlr("duRd"));
		assertEquals("duRd", walkFirst.toUdlrString(false));
		// With true, the leading "du" walk is left out of the string.
		assertEquals("Rd", walkFirst.toUdlrString(true));
		// Left from (1,2) runs into the wall at (0,2), so the string is rejected.
		assertFalse(player(OPEN).canApplyUdlr("L"));
	}

	@Test
	public void pointAndDirectionFollowBoardTransform() {
		int width = 4;
		int height = 3;
		Board board = new Board(width, height);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Every cell gets a distinct value, so its new place after a transform can be
				// checked.
				board.set(x, y, 100 + y * width + x);
			}
		}
		for (Board.Orientation orientation : Board.Orientation.values()) {
			Board turned = new Board(width, height);
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					turned.set(x, y, board.get(x, y));
				}
			}
			turned.transform(orientation);
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					Point p = new Point(x, y);
					assertEquals(orientation.name(), board.get(p), turned.get(p.transform(orientation, width, height)));
					// The inverse uses the turned board's size, since turning can swap width and
					// height.
					Point back = p.transform(orientation, width, height).transform(orientation.inverse(), turned.getWidth(), turned.getHeight());
					assertTrue(back.sameAs(p));
				}
			}
			Point middle = new Point(1, 1);
			for (int d = 1; d <= 4; d++) {
				Point moved = middle.neighbor(d).transform(orientation, width, height);
				// A step in direction d, then transformed, must land where the transformed point
				// steps in the transformed direction.
				Point expected = middle.transform(orientation, width, height).neighbor(Direction.transform(d, orientation));
				assertTrue(orientation + " " + d, moved.sameAs(expected));
			}
		}
		assertFalse(new Point(1, 1).sameAs(null));
	}

	@Test
	public void rotatedGameTurnsWhatGoesInAndComesOut() throws Exception {
		Player player = player("#########", "#@  #  .#", "# $ #####", "#   .   #", "#########");
		// The rotated view maps its (x, y) to board (y, 4 - x). On this 9x5 board it is 5 wide and
		// 9 high, and the player at board (1,1) appears at (3,1).
		RotatedLevel level = new RotatedLevel(player.getBoard());
		RotatedGame game = new RotatedGame(player);
		assertEquals(5, level.getWidth());
		assertEquals(9, level.getHeight());
		assertTrue(level.findPlayer().sameAs(new Point(3, 1)));
		assertEquals(4, level.get(2, 2));
		assertEquals(16, level.get(new Point(3, 1)));

		// A down move in the view is a right move on the board. The returned step reports DOWN,
		// while Player's history stores RIGHT.
		SavedState step = game.move(Direction.DOWN);
		assertEquals(Direction.DOWN, step.direction);
		assertTrue(player.getBoard().findPlayer().sameAs(new Point(2, 1)));
		player.undo();
		assertEquals(Direction.RIGHT, player.redo().direction);

		boolean[][] reachable = game.getReachableCells(new Point(2, 2));
		boolean[][] straight = player.getReachableCells(new Point(2, 2));
		assertEquals(9, reachable.length);
		for (int y = 0; y < 9; y++) {
			for (int x = 0; x < 5; x++) {
				// Same rule, applied to reachability: view cell [y][x] equals board cell [4 -
				// x][y].
				assertEquals(straight[4 - x][y], reachable[y][x]);
			}
		}
		// View (1,3) is board (3,3).
		assertTrue(game.canReach(new Point(1, 3)));
		while (player.canRedo()) {
			player.redo();
		}
		assertTrue(player.getBoard().findPlayer().sameAs(new Point(3, 3)));
		// View points (2,2) and (1,4) are board (2,2) and (4,3), the same push as in
		// pushSearchAndWalk.
		assertTrue(game.solve(new Point(2, 2), new Point(1, 4), Player.OptimizeMethod.PUSHES));
		while (player.canRedo()) {
			player.redo();
		}
		assertEquals(8, player.getBoard().get(4, 3));
		assertEquals(8, level.get(1, 4));
	}
}
