/*
 * Runs a single box-pushing level. It loads the level from the launching intent or restores a
 * parceled player, shows it through a FieldView, and keeps the title, toolbar and options menu in
 * step with the player's undo and redo history. Undo and redo are Runnables posted to a Handler.
 * Each replays one saved state and passes the next step to the field's move animation, so a run of
 * moves plays back one step at a time; the undoing, redoing and resumed flags decide whether a
 * chain goes on. When a move ends, a check warns about deadlocks. On a complete board it marks the
 * level solved, saves the solution and offers the next level.
 */
package nl.raltenia.soko;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;

import java.security.NoSuchAlgorithmException;

import nl.raltenia.soko.direction.Board;
import nl.raltenia.soko.direction.Level;
import nl.raltenia.soko.direction.LevelCollection;
import nl.raltenia.soko.direction.Player;
import nl.raltenia.soko.direction.SavedState;
import nl.raltenia.soko.direction.Direction;

/**
 * The main application activity.
 */
public class Play extends Activity {

	/**
	 * Index of the currently active level.
	 */
	private int levelIndex;

	/**
	 * The player logic.
	 */
	private Player player;

	/**
	 * Array indicating which board cells are associated to a dead lock.
	 */
	private boolean[][] blockedCells;

	/**
	 * Is the main toolbar visible or not.
	 */
	private boolean toolbarVisible;

	/**
	 * Platform API level, parsed in initialize. It is compared with version codes to choose
	 * between the old toolbar buttons, the helper toolbar and the action bar.
	 */
	private int sdkVersion;

	/**
	 * True between onResume and onPause. The redo, undo and finish-check runnables do nothing
	 * while it is false, so a late animation callback has no effect on a paused activity.
	 */
	private boolean resumed = false;

	/**
	 * At most one of these is set: undo() and redo() each clear the other, so starting one chain
	 * makes the other stop at its next step.
	 */
	private boolean redoing = false;
	private boolean undoing = false;
	private Handler redoHandler = new Handler();
	/**
	 * Replays one redo state per run, refreshes the title and buttons, then hands the next step to
	 * animateMove as its completion action. A null state from player.redo() ends the chain with
	 * nothing animated.
	 */
	private Runnable redoRunnable = new Runnable() {
		public void run() {
			if (resumed && redoing) {
				SavedState redoState = player.redo();
				if (redoState != null) {
					refreshUi();
					Runnable nextRunnable;
					// Stop at the end of the redo history or at the last state of a run; either way the
					// chain ends and redoing is cleared.
					if (!player.canRedo() || redoState.lastOfRun) {
						redoing = false;
						// Only when the final replayed state is a push does the finish check
						// follow its animation.
						if (redoState.pushed)
							nextRunnable = finishCheckRunnable;
						else
							nextRunnable = null;
					} else {
						nextRunnable = redoRunnable;
					}
					// The move is animated in its recorded direction and with its push flag, so
					// the box moves too when the state was a push.
					FieldView field = (FieldView) findViewById(R.id.sokofield);
					field.animateMove(redoState.direction, redoState.pushed, false,
							nextRunnable);
					field.invalidate();
				}
			}
		}
	};

	/**
	 * Checks conditions for level successful solving and may prompt the user to
	 * move to the next level.
	 * 
	 * In case the board is in a deadlock state, the user is warned.
	 * 
	 * In case the board is complete, the solution is automatically saved and if
	 * applicable the user is asked to continue with the next level.
	 */
	public Runnable finishCheckRunnable = new Runnable() {
		@Override
		public void run() {
			// Skipped entirely while paused, so a check queued behind an animation does not open
			// dialogs on a hidden activity.
			if (resumed) {
				// Uses the dead-cell table computed when the level was loaded or restored.
				if (player.getBoard().hasDeadlock(blockedCells)) {
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(Play.this);
					if (prefs.getBoolean("warn_blocking_move", true)) {
						// Id 1 is the blocking-move dialog built in onCreateDialog; the user can
						// turn it off there.
						showDialog(1);
					}
				}
				if (player.getBoard().isComplete()) {
					LevelCollection lc = ((SokoApplication) getApplication())
							.getLevelSet(getIntent());
					// Marks the level solved on the level object held by the application's level
					// set, which is looked up again from the intent.
					lc.get(levelIndex).setSolved(true);
					// saveSolution's checked exceptions are rethrown unchecked because
					// Runnable.run cannot declare them.
					try {
						player.saveSolution(Play.this);
					} catch (NoSuchAlgorithmException e) {
						throw new RuntimeException(e);
					} catch (CloneNotSupportedException e) {
						throw new RuntimeException(e);
					}
					// With 10 levels, index 8 gives 9 < 10, so the next level is offered. At index
					// 9 only the last-level message with an OK button is shown. Both dialogs share
					// nextLevelListener, and only its positive button starts another activity.
					if (levelIndex + 1 < lc.size()) {
						new AlertDialog.Builder(Play.this)
								.setMessage(R.string.finish_level_text)
								.setPositiveButton(R.string.yes_text,
										nextLevelListener)
								.setNegativeButton(R.string.no_text,
										nextLevelListener).show();
					} else {
						new AlertDialog.Builder(Play.this)
								.setMessage(R.string.finish_last_level_text)
								.setNegativeButton(R.string.ok_text,
										nextLevelListener).show();
					}
				}
			}
		}
	};

	/**
	 * Runs when the animation of a key move ends.
	 */
	public Runnable afterMoveAction = finishCheckRunnable;

	/**
	 * Posts undoRunnable for undo(), separately from the redo handler.
	 */
	private Handler undoHandler = new Handler();
	/**
	 * Undoes one move per run, animated in the opposite direction, chaining through the field
	 * until no undo is left or the first state of a run is reached.
	 */
	private Runnable undoRunnable = new Runnable() {
		public void run() {
			if (resumed && undoing) {
				SavedState undoState = player.undo();
				if (undoState != null) {
					refreshUi();
					// Each step animates the opposite of the recorded direction, since the undo
					// moves the mover back. At the run's first state, or with no undo left, a null
					// completion action ends the chain and undoing is cleared.
					if (!player.canUndo() || undoState.firstOfRun) {
						FieldView field = (FieldView) findViewById(R.id.sokofield);
						field.animateMove(Direction.opposite(undoState.direction),
								undoState.pushed, true, null);
						field.invalidate();
						undoing = false;
					} else {
						FieldView field = (FieldView) findViewById(R.id.sokofield);
						field.animateMove(Direction.opposite(undoState.direction),
								undoState.pushed, true, undoRunnable);
						field.invalidate();
					}
				}
			}
		}
	};

	/**
	 * The positive button starts a new Play for levelIndex + 1 and copies the level-set extras so
	 * the new activity resolves the same collection; from index 3 it passes level_nr 4. The
	 * negative button only closes the dialog.
	 */
	DialogInterface.OnClickListener nextLevelListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				Intent i = new Intent(Play.this, Play.class);
				SokoApplication.copyLevelSetExtras(getIntent(), i);
				i.putExtra("level_nr", levelIndex + 1);
				startActivity(i);
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				break;
			}
		}
	};

	/**
	 * The positive button undoes every move, clears the field selection, then redraws the board
	 * and refreshes the title and buttons.
	 */
	DialogInterface.OnClickListener resetListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				player.undoAll();
				((FieldView) findViewById(R.id.sokofield)).clearSelection();
				refreshBoard();
				refreshUi();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				break;
			}
		}
	};

	/**
	 * Used by confirmExit; the positive button finishes the activity and returns to the previous
	 * screen.
	 */
	DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				Play.this.finish();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				break;
			}
		}
	};

	/**
	 * level_nr comes from the given intent, while the level set is resolved from the activity's
	 * own intent. A fresh Player is created for each load, so any earlier history is dropped.
	 */
	private void loadLevel(Intent intent) {
		Bundle extras = intent.getExtras();
		levelIndex = extras.getInt("level_nr");
		Level level = ((SokoApplication) getApplication())
				.getLevelSet(getIntent()).get(levelIndex);
		player = new Player();
		try {
			// The player gets a clone of the level's board rather than the level's own Board
			// instance.
			player.setBoard((Board) level.getBoard().clone());
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
		FieldView field = (FieldView) findViewById(R.id.sokofield);
		field.setPlayer(player);
		// Dead cells are computed once per load and reused by every later deadlock check.
		blockedCells = player.getBoard().getDeadCells();
		refreshUi();
	}

	private void stopFieldAnimation() {
		((FieldView) findViewById(R.id.sokofield)).stopAnimation();
	}

	/**
	 * Stops any running field animation before asking whether to reset.
	 */
	private void confirmReset() {
		stopFieldAnimation();
		new AlertDialog.Builder(this)
				.setMessage(getString(R.string.reset_level_confirm_text))
				.setPositiveButton(getString(R.string.yes_text), resetListener)
				.setNegativeButton(getString(R.string.no_text), resetListener)
				.show();
	}

	/**
	 * Called only from onCreate, before super.onCreate. On API 14 to 20 a visible toolbar is set
	 * up through the helper at this early point.
	 */
	private void loadToolbarPreference() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		toolbarVisible = prefs.getBoolean("show_toolbar", true);
		if (toolbarVisible && sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
			PlayToolbarHelper.setupToolbar(this);
		}
	}

	/**
	 * Setup soko toolbar and test for screen width.
	 */
	private void setupToolbar() {
		// API 11 to 20 always hides the toolbar. From API 21 it is hidden on screens at least
		// 500dp wide. For example, 600dp on API 21 hides it, 360dp shows the helper toolbar, and
		// API 8 wires the layout's own buttons. The AssertionError branch can only be reached on
		// API 11 to 20, which the first test already hides.
		if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB && sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
			toolbarVisible = false;
		} else if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP
				&& ScreenWidthHelper.getScreenWidthDp(this) >= 500) {
			toolbarVisible = false;
		}
		if (toolbarVisible) {
			findViewById(R.id.toolbar).setVisibility(View.VISIBLE);

			if (sdkVersion < Build.VERSION_CODES.HONEYCOMB) {
				findViewById(R.id.undo_button).setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View v) {
								// Each toolbar button checks the history first, so a click with
								// nothing to undo or redo does nothing.
								if (player.canUndo()) {
									undo();
								}
							}
						});
				findViewById(R.id.redo_button).setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View v) {
								if (player.canRedo()) {
									redo();
								}
							}
						});
				findViewById(R.id.reset_button).setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View v) {
								confirmReset();
							}
						});
			} else if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
				PlayToolbarHelper.setupToolbar(this);
			} else {
				throw new AssertionError("Toolbar visible!");
			}
		} else {
			findViewById(R.id.toolbar).setVisibility(View.GONE);
		}
	}

	private void confirmExit() {
		new AlertDialog.Builder(this)
				.setMessage(getString(R.string.exit_level_confirm_text))
				.setPositiveButton(getString(R.string.yes_text), exitListener)
				.setNegativeButton(getString(R.string.no_text), exitListener)
				.show();
	}

	/**
	 * Updates the user-interface based on new move information.
	 */
	public void refreshUi() {
		// The title format gets the level title, the move count and the push count, in that order.
		Level level = ((SokoApplication) getApplication()).getLevelSet(
				getIntent()).get(levelIndex);
		String titleFormat = getString(R.string.play_title_text);
		setTitle(String.format(titleFormat, level.getTitle(),
				player.getMoveCount(), player.countPushes()));
		if (toolbarVisible) {
			boolean canUndo = player.canUndo();
			if (sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
				findViewById(R.id.undo_button).setEnabled(canUndo);
				findViewById(R.id.redo_button).setEnabled(player.canRedo());
				// Reset is enabled exactly when undo is, because with no history there is nothing
				// to reset.
				findViewById(R.id.reset_button).setEnabled(canUndo);
			} else {
				PlayToolbarHelper.updateUndoRedoState(this, canUndo,
						player.canRedo());
			}
		}
		// Invalidating the menu makes onPrepareOptionsMenu run again and pick up the new undo and
		// redo state.
		if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBarHelper.invalidateMenu(this);
		}
	}

	/**
	 * The order matters: the theme and the toolbar preference are applied before super.onCreate,
	 * and the fullscreen flag is added before the content view is set. A saved bundle wins over
	 * the intent, so a recreated activity keeps its moves instead of reloading the level.
	 */
	public void initialize(Bundle savedInstanceState, boolean fromCreate) {

		// Build.VERSION.SDK is a string, so it is parsed to compare with the int version codes.
		sdkVersion = Integer.parseInt(Build.VERSION.SDK);

		if (sdkVersion < Build.VERSION_CODES.HONEYCOMB) {
			setTheme(android.R.style.Theme_Light);
		}

		if (fromCreate) {
			loadToolbarPreference();
		}

		super.onCreate(savedInstanceState);

		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				"fullscreen", false)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		if (fromCreate) {
			setContentView(R.layout.main);

			setupToolbar();
		}

		if (savedInstanceState != null) {
			levelIndex = savedInstanceState.getInt("level_nr");
			// The player is read back as the Parcelable stored under "player" in
			// onSaveInstanceState, and dead cells are recomputed from its board.
			player = savedInstanceState.getParcelable("player");
			blockedCells = player.getBoard().getDeadCells();
			FieldView field = (FieldView) findViewById(R.id.sokofield);
			field.setPlayer(player);
			refreshUi();
		} else {
			loadLevel(getIntent());
		}
	}

	/**
	 * Back undoes one move only when the option is on and there is history. Otherwise the key goes
	 * to the default handling, which leaves the activity.
	 */
	protected boolean handleBackKey(int keyCode, KeyEvent event,
			boolean enableBackButton) {
		if (keyCode == KeyEvent.KEYCODE_BACK && enableBackButton
				&& player.canUndo()) {
			undo();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public void refreshBoard() {
		findViewById(R.id.sokofield).invalidate();
		refreshUi();
	}

	/**
	 * Clears the selection, switches any redo chain off and starts the undo chain on the next
	 * handler turn.
	 */
	public void undo() {
		((FieldView) findViewById(R.id.sokofield)).clearSelection();
		redoing = false;
		undoing = true;
		undoHandler.post(undoRunnable);
	}

	/**
	 * Plays the moves that a walk or a box push put on the redo history, as redo does.
	 */
	public void playMoves() {
		redo();
	}

	/**
	 * Brings the title and the undo and redo state up to date after the field changed.
	 */
	public void onFieldChanged() {
		refreshUi();
	}

	/**
	 * Switches any undo chain off and starts replaying the redo history on the next handler turn.
	 */
	public void redo() {
		redoing = true;
		undoing = false;
		redoHandler.post(redoRunnable);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 matches the OpenPosition launch. On RESULT_OK, the returned player
		// replaces the current one and is handed to the field.
		if (requestCode == 0) {
			if (resultCode == Activity.RESULT_OK) {
				player = data.getParcelableExtra("player");
				((FieldView) findViewById(R.id.sokofield)).setPlayer(player);
				refreshUi();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		initialize(savedInstanceState, true);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only id 1 is built; any other id returns null. Both buttons store the inverse of the
		// checkbox under warn_blocking_move, and the undo button also takes back the blocking
		// move.
		Dialog dialog = null;
		switch (id) {
		case 1:
			final Dialog blockDialog = new Dialog(this);
			blockDialog.setContentView(R.layout.blocking_move_dialog);
			blockDialog.setTitle(getString(R.string.blocking_move_dialog_title_text));
			final CheckBox dontShowAgain = (CheckBox) blockDialog
					.findViewById(R.id.blocking_move_dialog_dont_show_again_check);
			final Button undoButton = ((Button) blockDialog
					.findViewById(R.id.blocking_move_dialog_undo_button));
			undoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SharedPreferences.Editor edit = PreferenceManager
							.getDefaultSharedPreferences(Play.this).edit();
					edit.putBoolean("warn_blocking_move",
							!dontShowAgain.isChecked());
					edit.commit();
					blockDialog.dismiss();
					undo();
				}
			});
			final Button okButton = ((Button) blockDialog
					.findViewById(R.id.blocking_move_dialog_close_button));
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SharedPreferences.Editor edit = PreferenceManager
							.getDefaultSharedPreferences(Play.this).edit();
					edit.putBoolean("warn_blocking_move",
							!dontShowAgain.isChecked());
					edit.commit();
					blockDialog.dismiss();
				}
			});
			// The checkbox starts ticked when warnings are already switched off, so closing the
			// dialog keeps the stored choice.
			dontShowAgain.setChecked(!PreferenceManager
					.getDefaultSharedPreferences(this).getBoolean(
							"warn_blocking_move", true));
			dialog = blockDialog;
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.game_menu, menu);
		return true;
	}

	/**
	 * Back: with back_button_undo on, it undoes or falls through; otherwise it asks before leaving
	 * a level that has moves, and leaves directly when there are none. Volume keys are consumed
	 * when the option is on, even with nothing to undo or redo.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			boolean enableBackButton = PreferenceManager
					.getDefaultSharedPreferences(this).getBoolean(
							"back_button_undo", false);
			if (enableBackButton) {
				return handleBackKey(keyCode, event, enableBackButton);
			} else if (player.canUndo()) {
				confirmExit();
				handled = true;
			} else {
				handled = super.onKeyDown(keyCode, event);
			}
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				&& PreferenceManager.getDefaultSharedPreferences(this)
						.getBoolean("volume_button_undo_redo", false)) {
			if (player.canUndo()) {
				undo();
			}
			handled = true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
				&& PreferenceManager.getDefaultSharedPreferences(this)
						.getBoolean("volume_button_undo_redo", false)) {
			if (player.canRedo()) {
				redo();
			}
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The matching key-up events are consumed too, so the system does not act on the volume
		// keys while they control undo and redo.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
					"volume_button_undo_redo", false)) {
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent newIntent) {
		// Loads the level named by the new intent into this same activity and redraws the field.
		super.onNewIntent(newIntent);
		loadLevel(newIntent);
		findViewById(R.id.sokofield).invalidate();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home asks before leaving only when there are moves to lose.
			if (player.canUndo()) {
				confirmExit();
			} else {
				finish();
			}
			break;
		case R.id.undo_button:
			undo();
			break;
		case R.id.redo_button:
			redo();
			break;
		case R.id.reset_level_button:
			confirmReset();
			break;
		case R.id.choose_level_button:
			finish();
			break;
		// The previous and next items are enabled in onPrepareOptionsMenu only when the
		// neighbouring index exists in the level set.
		case R.id.prev_level_button:
			Intent i = new Intent(this, Play.class);
			SokoApplication.copyLevelSetExtras(getIntent(), i);
			i.putExtra("level_nr", levelIndex - 1);
			startActivity(i);
			break;
		case R.id.next_level_button:
			Intent j = new Intent(this, Play.class);
			SokoApplication.copyLevelSetExtras(getIntent(), j);
			j.putExtra("level_nr", levelIndex + 1);
			startActivity(j);
			break;
		case R.id.open_position_button:
			Intent k = new Intent(this, OpenPosition.class);
			SokoApplication.copyLevelSetExtras(getIntent(), k);
			k.putExtra("level_nr", levelIndex);
			// Request code 0 is the one onActivityResult checks.
			startActivityForResult(k, 0);
			break;
		case R.id.save_position_button:
			try {
				player.saveSolution(this);
			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException(e);
			} catch (CloneNotSupportedException e) {
				throw new RuntimeException(e);
			}
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// With the toolbar shown, undo, redo and reset live there, so these menu items are hidden.
		// Choose-level is shown exactly when back is used for undo, since back then no longer
		// leaves the level. Without the toolbar, volume-key control hides redo and undo, and
		// back-button undo hides undo.
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		boolean backButtonUndo = prefs.getBoolean("back_button_undo", false);
		boolean volumeButtonUndoRedo = prefs.getBoolean(
				"volume_button_undo_redo", false);
		boolean canUndo = player.canUndo();
		if (toolbarVisible) {
			menu.findItem(R.id.undo_button).setVisible(false);
			menu.findItem(R.id.redo_button).setVisible(false);
			menu.findItem(R.id.reset_level_button).setVisible(false);

			if (backButtonUndo) {
				menu.findItem(R.id.choose_level_button).setVisible(true);
			} else {
				menu.findItem(R.id.choose_level_button).setVisible(false);
			}
		} else {
			if (volumeButtonUndoRedo) {
				menu.findItem(R.id.redo_button).setVisible(false);
			} else {
				menu.findItem(R.id.redo_button).setVisible(true);
				menu.findItem(R.id.redo_button).setEnabled(player.canRedo());
			}
			menu.findItem(R.id.reset_level_button).setVisible(true);
			menu.findItem(R.id.reset_level_button).setEnabled(canUndo);
			if (backButtonUndo) {
				menu.findItem(R.id.undo_button).setVisible(false);
				menu.findItem(R.id.choose_level_button).setVisible(true);
			} else {
				if (volumeButtonUndoRedo) {
					menu.findItem(R.id.undo_button).setVisible(false);
				} else {
					menu.findItem(R.id.undo_button).setVisible(true);
					menu.findItem(R.id.undo_button).setEnabled(canUndo);
				}
				menu.findItem(R.id.choose_level_button).setVisible(false);
			}
		}
		// With 5 levels, index 0 disables previous and index 4 disables next, because 4 < 4 is
		// false.
		menu.findItem(R.id.prev_level_button).setEnabled(levelIndex > 0);
		menu.findItem(R.id.next_level_button).setEnabled(
				levelIndex < ((SokoApplication) getApplication())
						.getLevelSet(getIntent()).size() - 1);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;

		FieldView fieldView = (FieldView) findViewById(R.id.sokofield);
		// The field's skin background colour also fills the main layout unless it is transparent.
		int bgColor = fieldView.getSkinBackgroundColor();
		// if the background color of the skin is other than transparent,
		// we color the whole background to the color
		if (bgColor != Color.TRANSPARENT) {
			View linearLayout = findViewById(R.id.mainlinearlayout);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(bgColor);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// These two keys are the ones initialize reads back.
		outState.putInt("level_nr", levelIndex);
		outState.putParcelable("player", player);
	}

	/**
	 * Holds the call made only from API 11 on (HONEYCOMB), which refreshUi reaches only after
	 * checking sdkVersion.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static class ActionBarHelper {
		static void invalidateMenu(Activity activity) {
			activity.invalidateOptionsMenu();
		}
	}

	/**
	 * Reads the screen width in dp, which setupToolbar calls only on API 21 and up.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private static class ScreenWidthHelper {
		static int getScreenWidthDp(Activity activity) {
			Configuration configuration = activity.getResources()
					.getConfiguration();
			return configuration.screenWidthDp;
		}
	}
}
