/*
 * Stores moves for a small level, then checks what is found again through LevelVerifier. The
 * boards come from GameRulesTest.board and the moves are replayed with Player. verify looks up
 * saved rows for boards that are turned, mirrored, or have the player on another square.
 * loadSolutions brings rows back in the asked board's orientation and lets them be deleted.
 */
package nl.raltenia.soko.direction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.security.MessageDigest;

import nl.raltenia.soko.database.LevelDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PositionRulesTest {
	/**
	 * In row 1 the player is at column 1, the box at 3 and the goal at 5, so "rRR" steps once,
	 * then pushes the box twice onto the goal.
	 */
	static final String[] LEVEL = { "#######", "#@ $ .#", "#     #", "#######" };

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Works on a clone, so the shared level stays unturned for later checks.
	 */
	static Board turned(Board board, Board.Orientation orientation) throws Exception {
		Board copy = (Board) board.clone();
		copy.transform(orientation);
		return copy;
	}

	/**
	 * Each replay starts from a clone of the given board, and the test fails at once if any step
	 * cannot be applied.
	 */
	static Player played(Board board, String udlr) throws Exception {
		Player player = new Player();
		player.setBoard((Board) board.clone());
		assertTrue(player.canApplyUdlr(udlr));
		return player;
	}

	/**
	 * The finally block closes the database even when verify throws.
	 */
	static boolean verify(Board board) throws Exception {
		SQLiteDatabase db = LevelDatabase.open(context());
		try {
			return LevelVerifier.verify(board, MessageDigest.getInstance("SHA1"), db);
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	@Test
	public void savedSolutionIsFoundTurnedMirroredAndFromElsewhere() throws Exception {
		Board level = GameRulesTest.board(LEVEL);
		played(level, "rd").saveSolution(context());
		// "rd" pushes nothing, so its stored row does not count as solving the level.
		assertFalse(verify(level));
		played(level, "rRR").saveSolution(context());
		for (Board.Orientation orientation : Board.Orientation.values()) {
			assertTrue(orientation.name(), verify(turned(level, orientation)));
		}
		Board elsewhere = GameRulesTest.board("#######", "#  $ .#", "#   @ #", "#######");
		assertTrue(verify(elsewhere));
		// Here the goal has moved, so none of the stored rows match.
		assertFalse(verify(GameRulesTest.board("#######", "#@ $  #", "#    .#", "#######")));
	}

	@Test
	public void loadSolutionsReplaysRowsInTheLevelsOwnOrientation() throws Exception {
		Board level = GameRulesTest.board(LEVEL);
		played(level, "druRR").saveSolution(context());
		played(level, "rR").saveSolution(context());

		Board mirrored = turned(level, Board.Orientation.ROTATE90FLIP);
		LevelVerifier[] rows = LevelVerifier.loadSolutions(mirrored, context());
		assertEquals(2, rows.length);
		LevelVerifier solution = rows[0];
		assertTrue(solution.getBoard().isComplete());
		assertEquals(mirrored.getWidth(), solution.getBoard().getWidth());
		// The expected end position comes from playing on the unturned level and then turning the
		// result the same way.
		Board expected = turned(played(level, "druRR").getBoard(), Board.Orientation.ROTATE90FLIP);
		assertTrue(expected.findPlayer().sameAs(solution.getBoard().findPlayer()));
		// A row holds the moves from the first push on; the walk to it is found again.
		assertEquals(3, solution.getMoveCount());
		assertEquals(2, solution.countPushes());
		assertFalse(rows[1].getBoard().isComplete());
		assertEquals(2, rows[1].getMoveCount());

		Board elsewhere = GameRulesTest.board("#######", "#  $ .#", "#    @#", "#######");
		LevelVerifier fromElsewhere = LevelVerifier.loadSolutions(elsewhere, context())[1];
		assertEquals(4, fromElsewhere.getBoard().get(4, 1));
		assertTrue(fromElsewhere.getBoard().findPlayer().sameAs(new Point(3, 1)));

		rows[1].deleteSolution(context());
		assertEquals(1, LevelVerifier.loadSolutions(level, context()).length);
	}
}
