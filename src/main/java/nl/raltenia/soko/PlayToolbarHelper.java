/*
 * Sets up the game screen's menu bar and the enabled state of its undo, redo and reset items
 * through one of two implementations, chosen by API level once, when the class is loaded. Before
 * LOLLIPOP the window's split action bar is used and the undo state is not shown. From LOLLIPOP a
 * Toolbar in the Play layout carries the menu and forwards clicks to the activity's usual options
 * handler.
 */
package nl.raltenia.soko;

import android.annotation.TargetApi;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * The menu on the gameplay screen has a different implementation for Android < 21, but it's largely doing the same
 * thing. This class abstracts the menu away from the gameplay activity.
 * 
 */
public abstract class PlayToolbarHelper {

	public static final PlayToolbarHelper impl = Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.LOLLIPOP ? new LegacyToolbarHelper()
			: new ToolbarApi21Helper();

	public static void setupToolbar(Play play) {
		impl.applyToolbar(play);
	}

	public static void updateUndoRedoState(Play play, boolean canUndo, boolean canRedo) {
		impl.applyUndoRedoState(play, canUndo, canRedo);
	}

	abstract void applyToolbar(Play play);

	abstract void applyUndoRedoState(Play play, boolean canUndo, boolean canRedo);

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private static class LegacyToolbarHelper extends PlayToolbarHelper {
		@Override
		void applyToolbar(Play play) {
			// Puts the action items in a separate bar at the bottom when the screen is narrow.
			play.getWindow().setUiOptions(ActivityInfo.UIOPTION_SPLIT_ACTION_BAR_WHEN_NARROW);
		}

		@Override
		void applyUndoRedoState(Play play, boolean canUndo, boolean canRedo) {
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static class ToolbarApi21Helper extends PlayToolbarHelper {
		@Override
		void applyToolbar(final Play play) {
			Toolbar toolbar = (Toolbar) play.findViewById(R.id.toolbar);
			toolbar.inflateMenu(R.menu.game_toolbar_menu);
			toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					return play.onOptionsItemSelected(item);
				}
			});
		}

		@Override
		void applyUndoRedoState(Play play, boolean canUndo, boolean canRedo) {
			Toolbar toolbar = (Toolbar) play.findViewById(R.id.toolbar);
			// Works only after applyToolbar has inflated the menu, since findItem looks for the
			// items there; reset is enabled exactly when undo is.
			toolbar.getMenu().findItem(R.id.undo_button).setEnabled(canUndo);
			toolbar.getMenu().findItem(R.id.redo_button).setEnabled(canRedo);
			toolbar.getMenu().findItem(R.id.reset_level_button).setEnabled(canUndo);
		}
	}
}
