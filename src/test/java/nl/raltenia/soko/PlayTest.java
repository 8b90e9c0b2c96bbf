/*
 * Robolectric tests of playing a level: keys, taps, undo and redo, the finish and blocking-move
 * dialogs, level navigation, the turned view, saved state and zoom. Before each test a two-level
 * text file is written, and Play is built from the intent a level list would send. Keys and taps
 * go to the field, and settle draws frames until its animations end. Only then does a test check
 * the player, which it reads by reflection from Play's private field.
 */
package nl.raltenia.soko;

import static nl.raltenia.soko.Fixtures.idle;
import static nl.raltenia.soko.Fixtures.settle;
import static nl.raltenia.soko.Fixtures.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.ListView;

import java.io.File;

import nl.raltenia.soko.direction.Player;
import nl.raltenia.soko.direction.Point;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {
	/**
	 * Level One is solved by one push right. Level Two is 9 by 5, with the player at (1,1), the
	 * box at (2,2) and goals at (7,1) and (4,3). The wall in column 4 of row 1 and the row 2 wall
	 * from column 4 rightward shut (7,1) off.
	 */
	static final String LEVELS = "Play tests\n\n#####\n#@$.#\n#####\nTitle: One\n\n"
			+ "#########\n#@  #  .#\n# $ #####\n#   .   #\n#########\nTitle: Two\n";

	File levelSet;

	@Before
	public void writeLevels() throws Exception {
		levelSet = Fixtures.levelFile("play.xsb", LEVELS);
	}

	/**
	 * setup takes the activity through create, start, resume and making it visible.
	 */
	ActivityController<Play> start(int level) {
		return Robolectric.buildActivity(Play.class, Fixtures.playIntent(levelSet, level)).setup();
	}

	static FieldView field(Play play) {
		return (FieldView) play.findViewById(R.id.sokofield);
	}

	static Player player(Play play) throws Exception {
		java.lang.reflect.Field f = Play.class.getDeclaredField("player");
		f.setAccessible(true);
		return (Player) f.get(play);
	}

	/**
	 * The field gets focus first so the key reaches it; down and up make one press, and settle
	 * lets the move's animation and what follows it finish.
	 */
	static void key(Play play, int keyCode) throws Exception {
		field(play).requestFocus();
		play.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		play.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		settle(field(play));
	}

	static void click(DialogInterface dialog, int button) {
		((AlertDialog) dialog).getButton(button).performClick();
		idle();
	}

	@Test
	public void showsTheBoardAndTitle() throws Exception {
		Play play = start(1).get();
		assertEquals("Two - moves: 0, pushes: 0", play.getTitle().toString());
		assertTrue(player(play).getBoard().findPlayer().sameAs(new Point(1, 1)));
		assertEquals(9, player(play).getBoard().getWidth());
	}

	@Test
	public void levelListStartsPlay() {
		Intent list = new Intent(Fixtures.context(), ChooseLevel4.class).putExtra("levelset_filename", levelSet.getAbsolutePath());
		ChooseLevel4 chooser = Robolectric.buildActivity(ChooseLevel4.class, list).setup().get();
		idle();
		ListView levels = (ListView) chooser.findViewById(android.R.id.list);
		levels.performItemClick(levels.getChildAt(1), 1, 1);
		Intent next = shadowOf(chooser).getNextStartedActivity();
		Play play = Robolectric.buildActivity(Play.class, next).setup().get();
		assertEquals("Two - moves: 0, pushes: 0", play.getTitle().toString());
	}

	@Test
	public void keysMoveAndPushUntilBlocked() throws Exception {
		Play play = start(1).get();
		// Left of (1,1) is wall, so no move is made.
		key(play, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(0, player(play).getMoveCount());
		key(play, KeyEvent.KEYCODE_DPAD_DOWN);
		// Down to (1,2), then right pushes the box from (2,2) to (3,2).
		key(play, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(4, player(play).getBoard().get(3, 2));
		// Column 4 of row 2 is wall, so the box stays and the counts remain 2 moves, 1 push.
		key(play, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(4, player(play).getBoard().get(3, 2));
		assertEquals("Two - moves: 2, pushes: 1", play.getTitle().toString());
	}

	@Test
	public void keyMoveThatSolvesRunsTheFinishCheck() throws Exception {
		Play play = start(0).get();
		// Pushing the box onto the goal completes level One; the finish dialog's positive button
		// starts level 1, the next one.
		key(play, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertTrue(player(play).getBoard().isComplete());
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(play.getString(R.string.finish_level_text), shadowOf(offer).getMessage());
		click(offer, DialogInterface.BUTTON_POSITIVE);
		Intent next = shadowOf(play).getNextStartedActivity();
		assertEquals(1, next.getIntExtra("level_nr", -1));
	}

	@Test
	public void undoRedoAndReset() throws Exception {
		Play play = start(1).get();
		key(play, KeyEvent.KEYCODE_DPAD_DOWN);
		key(play, KeyEvent.KEYCODE_DPAD_RIGHT);
		shadowOf(play).clickMenuItem(R.id.undo_button);
		settle(field(play));
		assertEquals("Two - moves: 1, pushes: 0", play.getTitle().toString());
		assertEquals(4, player(play).getBoard().get(2, 2));
		shadowOf(play).clickMenuItem(R.id.redo_button);
		settle(field(play));
		assertEquals("Two - moves: 2, pushes: 1", play.getTitle().toString());

		// With these preferences, back undoes, volume up redoes and volume down undoes.
		PreferenceManager.getDefaultSharedPreferences(play).edit().putBoolean("back_button_undo", true)
				.putBoolean("volume_button_undo_redo", true).commit();
		key(play, KeyEvent.KEYCODE_BACK);
		assertEquals(1, player(play).getMoveCount());
		key(play, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(2, player(play).getMoveCount());
		key(play, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(1, player(play).getMoveCount());

		// Reset asks first: the moves stay until the dialog is confirmed, then the player is back
		// at (1,1).
		shadowOf(play).clickMenuItem(R.id.reset_level_button);
		assertEquals(1, player(play).getMoveCount());
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Two - moves: 0, pushes: 0", play.getTitle().toString());
		assertTrue(player(play).getBoard().findPlayer().sameAs(new Point(1, 1)));
	}

	@Test
	public void tapsWalkSelectAndPush() throws Exception {
		Play play = start(1).get();
		FieldView field = field(play);
		// (7,1) is shut off, so tapping it moves nothing.
		tap(field, 9, 5, 7, 1);
		settle(field);
		assertEquals(0, player(play).getMoveCount());
		// Any shortest walk from (1,1) to (3,3) around the box takes 4 moves.
		tap(field, 9, 5, 3, 3);
		settle(field);
		assertTrue(player(play).getBoard().findPlayer().sameAs(new Point(3, 3)));
		assertEquals(4, player(play).getMoveCount());

		// Tapping the box selects it; the field's reachable cells, indexed [y][x], then mark (4,3)
		// but not (7,1).
		tap(field, 9, 5, 2, 2);
		java.lang.reflect.Field reachable = FieldView.class.getDeclaredField("reachable");
		reachable.setAccessible(true);
		boolean[][] cells = (boolean[][]) reachable.get(field);
		assertTrue(cells[3][4]);
		assertFalse(cells[1][7]);
		// Tapping the goal pushes the box down once and right twice, 3 pushes, leaving box on
		// goal, value 8. Two is the last level, so the last-level finish text shows.
		tap(field, 9, 5, 4, 3);
		settle(field);
		assertEquals(8, player(play).getBoard().get(4, 3));
		assertEquals(3, player(play).countPushes());
		assertEquals(play.getString(R.string.finish_last_level_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void blockingMoveWarnsAndUndoes() throws Exception {
		Play play = start(1).get();
		// Down, down, right brings the player to (2,3); up pushes the box against the top wall at
		// (2,1), which raises the warning.
		key(play, KeyEvent.KEYCODE_DPAD_DOWN);
		key(play, KeyEvent.KEYCODE_DPAD_DOWN);
		key(play, KeyEvent.KEYCODE_DPAD_RIGHT);
		key(play, KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(4, player(play).getBoard().get(2, 1));
		Dialog warning = ShadowDialog.getLatestDialog();
		assertTrue(warning.isShowing());
		// Checking the box clears warn_blocking_move, and the dialog's undo puts the box back at
		// (2,2).
		warning.findViewById(R.id.blocking_move_dialog_dont_show_again_check).performClick();
		warning.findViewById(R.id.blocking_move_dialog_undo_button).performClick();
		settle(field(play));
		assertEquals(4, player(play).getBoard().get(2, 2));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(play).getBoolean("warn_blocking_move", true));
	}

	@Test
	public void solvingSavesAndMarksTheLevel() throws Exception {
		Play play = start(0).get();
		// Solving marks the level solved and stores one solution that LevelVerifier finds for the
		// level's board.
		key(play, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertTrue(((SokoApplication) play.getApplication()).getLevelSet(play.getIntent()).get(0).isSolved());
		assertEquals(1, nl.raltenia.soko.direction.LevelVerifier.loadSolutions(
				((SokoApplication) play.getApplication()).getLevelSet(play.getIntent()).get(0).getBoard(), play).length);
	}

	@Test
	public void menuMovesBetweenLevelsAndLeaves() throws Exception {
		Play first = start(0).get();
		Menu menu = Fixtures.optionsMenu(first);
		// The first level has no previous level, and the last has no next.
		assertFalse(menu.findItem(R.id.prev_level_button).isEnabled());
		assertTrue(menu.findItem(R.id.next_level_button).isEnabled());
		shadowOf(first).clickMenuItem(R.id.next_level_button);
		assertEquals(1, shadowOf(first).getNextStartedActivity().getIntExtra("level_nr", -1));

		Play last = start(1).get();
		assertFalse(Fixtures.optionsMenu(last).findItem(R.id.next_level_button).isEnabled());
		shadowOf(last).clickMenuItem(R.id.prev_level_button);
		assertEquals(0, shadowOf(last).getNextStartedActivity().getIntExtra("level_nr", -1));
		// After a move, back asks before leaving; only the positive button finishes the activity.
		key(last, KeyEvent.KEYCODE_DPAD_DOWN);
		key(last, KeyEvent.KEYCODE_BACK);
		assertFalse(last.isFinishing());
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(last.isFinishing());

		Play other = start(1).get();
		// Choosing another level just finishes Play.
		shadowOf(other).clickMenuItem(R.id.choose_level_button);
		assertTrue(other.isFinishing());
	}

	@Test
	public void autoRotateTurnsTheView() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(Fixtures.context()).edit().putBoolean("auto_rotate_level", true).commit();
		Play play = start(1).get();
		FieldView field = field(play);
		// The 9 by 5 board shown turned makes the field taller than wide.
		assertTrue(field.getHeight() > field.getWidth());
		// Seen turned clockwise, the board's right is the view's down.
		key(play, KeyEvent.KEYCODE_DPAD_DOWN);
		assertTrue(player(play).getBoard().findPlayer().sameAs(new Point(2, 1)));
		// The view's cell (3, 3) is the board's cell (3, 1).
		tap(field, 5, 9, 3, 3);
		// RotatedLevel.toBoard maps view (x, y) on the 5-wide view to (y, 4 - x), so (3, 3)
		// becomes (3, 1), one step right of (2,1).
		settle(field);
		assertTrue(player(play).getBoard().findPlayer().sameAs(new Point(3, 1)));
	}

	@Test
	public void helpPlaysTheTutorial() throws Exception {
		// Cleared so the set list starts without the first startup dialog.
		PreferenceManager.getDefaultSharedPreferences(Fixtures.context()).edit().putBoolean("never_started", false).commit();
		LevelSets sets = Robolectric.buildActivity(LevelSets.class).setup().get();
		shadowOf(sets).clickMenuItem(R.id.help_button);
		Help help = Robolectric.buildActivity(Help.class, shadowOf(sets).getNextStartedActivity()).setup().get();
		// Help plays a level with the same title counts as Play; one key moves once and the close
		// button finishes it.
		assertTrue(help.getTitle().toString().endsWith("moves: 0, pushes: 0"));
		key(help, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(1, player(help).getMoveCount());
		help.findViewById(R.id.closehelp).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void savedStateRestoresTheMoves() throws Exception {
		ActivityController<Play> controller = start(1);
		key(controller.get(), KeyEvent.KEYCODE_DPAD_DOWN);
		key(controller.get(), KeyEvent.KEYCODE_DPAD_RIGHT);
		Bundle state = new Bundle();
		// The bundle holds the moves: a new Play from the same intent shows them and can still
		// undo one.
		controller.saveInstanceState(state);
		Play restored = Robolectric.buildActivity(Play.class, controller.getIntent()).setup(state).get();
		assertEquals("Two - moves: 2, pushes: 1", restored.getTitle().toString());
		shadowOf(restored).clickMenuItem(R.id.undo_button);
		settle(field(restored));
		assertEquals(1, player(restored).getMoveCount());
	}

	@Test
	public void flingWhosePressWasNotSeenIsIgnored() throws Exception {
		Play play = start(1).get();
		FieldView field = field(play);
		long now = SystemClock.uptimeMillis();
		// The gesture starts with a move instead of a press, and the field must make no move from
		// it.
		field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 100, 0));
		field.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 150, 100, 0));
		field.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 300, 100, 0));
		settle(field);
		assertEquals(0, player(play).getMoveCount());
	}

	@Test
	public void resizeSetsTheZoomLimitFromTheNewSize() throws Exception {
		Play play = start(1).get();
		FieldView field = field(play);
		int width = field.getWidth() / 2, height = field.getHeight() / 3;
		// Laying out again at half the width and a third of the height must recompute the limit
		// from the new size, scaled by the display density.
		field.layout(0, 0, width, height);
		float density = play.getResources().getDisplayMetrics().density;
		assertEquals(Math.max(450f / width, 250f / height) * 2 * density, field.getMaxZoom(), 0.001f);
	}
}
