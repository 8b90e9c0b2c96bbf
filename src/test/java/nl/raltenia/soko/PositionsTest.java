/*
 * Robolectric tests for saving, listing, copying, sharing, deleting and pasting positions, and for
 * importing an external solver's solution, all driven through the Play and OpenPosition
 * activities. Each test starts from a fresh one-level file written before it runs. The helpers
 * start Play on that level and press arrow keys. They then open OpenPosition by taking the intent
 * Play started for a result and building that activity by hand. In the expandable list, group 0
 * holds saved positions and group 1 holds solutions, as the row counts asserted here show.
 */
package nl.raltenia.soko;

import static nl.raltenia.soko.Fixtures.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import nl.raltenia.soko.direction.Player;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PositionsTest {
	/**
	 * One level whose row 1 reads wall, player at x=1, floor, box at x=3, floor, goal at x=5. Two
	 * rights give 2 moves and 1 push, with the box pushed to x=4. A third right pushes it onto the
	 * goal, giving 3 moves and 2 pushes, written "rRR".
	 */
	static final String LEVELS = "Author: Set Author\n\n#######\n#@ $ .#\n#     #\n#######\nTitle: One\n";

	/**
	 * Rewritten before every test, so saved positions and solutions from one test do not carry
	 * into another.
	 */
	File levelSet;

	@Before
	public void writeLevels() throws Exception {
		// The file name pos.xsb matters: it shows up in the share subject checked in
		// copyShareAndDelete.
		levelSet = Fixtures.levelFile("pos.xsb", LEVELS);
	}

	Play play() {
		// setup() runs the activity through create, start and resume, so its menu and board are
		// ready for key presses.
		return Robolectric.buildActivity(Play.class, Fixtures.playIntent(levelSet, 0)).setup().get();
	}

	/**
	 * Keys are sent in the order given, and each one goes through PlayTest.key.
	 */
	static void keys(Play play, int... codes) throws Exception {
		for (int code : codes) {
			PlayTest.key(play, code);
		}
	}

	/**
	 * Robolectric only records an activity started for a result, so OpenPosition is built here
	 * from the recorded intent.
	 */
	OpenPosition openPositions(Play play) {
		shadowOf(play).clickMenuItem(R.id.open_position_button);
		Intent open = shadowOf(play).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(OpenPosition.class, open).setup().get();
	}

	static ExpandableListAdapter rows(OpenPosition positions) {
		return positions.getExpandableListView().getExpandableListAdapter();
	}

	/**
	 * A row is rendered fresh with a null convertView, and its text is read from the returned
	 * TextView.
	 */
	static String rowText(OpenPosition positions, int group, int child) {
		return ((TextView) rows(positions).getChildView(group, child, false, null, positions.getExpandableListView())).getText().toString();
	}

	/**
	 * Builds a context menu item for the given group and child with LevelSetsTest's helper, and
	 * hands it to the activity directly.
	 */
	static boolean contextItem(OpenPosition positions, int id, int group, int child) {
		return positions.onContextItemSelected(LevelSetsTest.contextItem(id, group, child));
	}

	/** Plays the level to a saved position and then to its solution. */
	Play savePositionAndSolve() throws Exception {
		Play play = play();
		keys(play, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT);
		// Saved after 2 moves and 1 push, before the box reaches the goal.
		shadowOf(play).clickMenuItem(R.id.save_position_button);
		// This third push puts the box on the goal, so the level is stored as solved with "rRR".
		keys(play, KeyEvent.KEYCODE_DPAD_RIGHT);
		return play;
	}

	static String clipboard() {
		return ((ClipboardManager) Fixtures.context().getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
	}

	@Test
	public void savedPositionsAndSolutionsAreListed() throws Exception {
		OpenPosition positions = openPositions(savePositionAndSolve());
		// One saved position in group 0 and one solution in group 1.
		assertEquals(1, rows(positions).getChildrenCount(0));
		assertEquals(1, rows(positions).getChildrenCount(1));
		assertEquals("2 moves, 1 pushes", rowText(positions, 0, 0));
		assertEquals("3 moves, 2 pushes", rowText(positions, 1, 0));
	}

	@Test
	public void choosingARowOpensItInPlay() throws Exception {
		Play play = play();
		keys(play, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT);
		shadowOf(play).clickMenuItem(R.id.save_position_button);
		// Resetting first makes the board differ from the saved position, so the restore below is
		// visible.
		shadowOf(play).clickMenuItem(R.id.reset_level_button);
		((android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		OpenPosition positions = openPositions(play);
		// Group 0, child 0 is the position saved after two rights.
		positions.onChildClick(positions.getExpandableListView(), null, 0, 0, 0);
		assertTrue(positions.isFinishing());
		// Robolectric does not pass the result back on its own, so it is handed to Play here with
		// request code 0.
		play.onActivityResult(0, shadowOf(positions).getResultCode(), shadowOf(positions).getResultIntent());
		assertEquals("One - moves: 2, pushes: 1", play.getTitle().toString());
		// Column 4 of row 1 is where the saved push left the box.
		assertEquals(4, PlayTest.player(play).getBoard().get(4, 1));
		// Undo still works after the restore, so the move history came back with the position: one
		// step back gives 1 move and 0 pushes.
		shadowOf(play).clickMenuItem(R.id.undo_button);
		Fixtures.settle(PlayTest.field(play));
		assertEquals("One - moves: 1, pushes: 0", play.getTitle().toString());
	}

	@Test
	public void copyShareAndDelete() throws Exception {
		OpenPosition positions = openPositions(savePositionAndSolve());
		// Copying solution row (1, 0) puts its moves on the clipboard. Lower case is a walk and
		// upper case a push.
		assertTrue(contextItem(positions, R.id.copy_position_button, 1, 0));
		assertEquals("rRR", clipboard());

		// Sharing wraps an ACTION_SEND intent in a chooser, so the real intent is read from the
		// chooser's EXTRA_INTENT.
		contextItem(positions, R.id.share_position_button, 1, 0);
		Intent chooser = shadowOf(positions).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Solution of pos.xsb, level One by Set Author", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("rRR", send.getStringExtra(Intent.EXTRA_TEXT));

		// Deleting asks for confirmation. Removing the saved position leaves the solution group as
		// it was.
		contextItem(positions, R.id.delete_position_button, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, rows(positions).getChildrenCount(0));
		assertEquals(1, rows(positions).getChildrenCount(1));
	}

	@Test
	public void pasteOpensMovesThatApply() throws Exception {
		ClipboardManager clipboard = (ClipboardManager) Fixtures.context().getSystemService(Context.CLIPBOARD_SERVICE);
		OpenPosition positions = openPositions(play());
		// "uu" walks into the wall row at y=0, so the moves cannot be applied and the screen stays
		// open.
		clipboard.setText("uuRR");
		shadowOf(positions).clickMenuItem(R.id.paste_position_button);
		assertFalse(positions.isFinishing());
		// "rRR" solves the level, so the activity finishes and returns the replayed player as the
		// "player" extra.
		clipboard.setText("rRR");
		shadowOf(positions).clickMenuItem(R.id.paste_position_button);
		assertTrue(positions.isFinishing());
		Player pasted = shadowOf(positions).getResultIntent().getParcelableExtra("player");
		assertEquals(3, pasted.getMoveCount());
		assertTrue(pasted.getBoard().isComplete());
	}

	@Test
	public void externalSolverSolutionIsSavedAndListed() throws Exception {
		OpenPosition positions = openPositions(play());
		// The solver item stays disabled until some activity answers the solver intent.
		// Registering a ResolveInfo on the shadow package manager provides one.
		assertFalse(Fixtures.optionsMenu(positions).findItem(R.id.start_solver_button).isEnabled());
		ResolveInfo solver = new ResolveInfo();
		solver.activityInfo = new ActivityInfo();
		solver.activityInfo.packageName = "solver";
		solver.activityInfo.name = "Solver";
		shadowOf(Fixtures.context().getPackageManager()).addResolveInfoForIntent(new Intent("com.example.sokosolver.SOLVE"), solver);
		assertTrue(Fixtures.optionsMenu(positions).findItem(R.id.start_solver_button).isEnabled());
		shadowOf(positions).clickMenuItem(R.id.start_solver_button);
		Intent request = shadowOf(positions).getNextStartedActivityForResult().intent;
		// The level sent to the solver is only the board rows, without the Title or Author lines.
		assertEquals("#######\n#@ $ .#\n#     #\n#######\n", request.getStringExtra("LEVEL"));

		// Acts as the solver's reply with request code 1. The save needs confirming before the
		// solution row shows up.
		positions.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("SOLUTION", "rRR"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, rows(positions).getChildrenCount(1));
	}

	@Test
	public void levelListMarksSolvedLevels() throws Exception {
		Player player = new Player();
		// A clone is used so that applying moves leaves the level's own board unchanged.
		player.setBoard((nl.raltenia.soko.direction.Board) ((SokoApplication) Fixtures.context()).getLevelSet(
				Fixtures.playIntent(levelSet, 0)).get(0).getBoard().clone());
		player.canApplyUdlr("rRR");
		player.saveSolution(Fixtures.context());
		((SokoApplication) Fixtures.context()).getLevelSet(Fixtures.playIntent(levelSet, 0)).get(0).setSolved(false);

		ChooseLevel4 list = LevelSetsTest.levelList(new Intent(Fixtures.context(), ChooseLevel4.class)
				.putExtra("levelset_filename", levelSet.getAbsolutePath()));
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		GridView grid = (GridView) list.findViewById(R.id.grid);
		// The mark appears asynchronously, so this polls up to 500 times at 20 ms (about 10
		// seconds), running idle() each time, and stops once the text is no longer empty.
		for (int i = 0; i < 500 && solvedText(rows).isEmpty(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertEquals("Solved", solvedText(rows));
		// The list and the grid are each checked for the mark.
		assertEquals("Solved", solvedText(grid));
	}

	/**
	 * Reads child 0, which is the set's only level here.
	 */
	static String solvedText(android.widget.AbsListView rows) {
		View row = rows.getChildAt(0);
		return ((TextView) row.findViewById(R.id.solvedtext)).getText().toString();
	}
}
