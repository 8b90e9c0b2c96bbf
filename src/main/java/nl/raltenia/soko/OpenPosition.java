/*
 * Shows the saved positions of one level in two groups, unfinished positions and solutions
 * (positions whose board is complete), and hands the chosen one back to the calling activity as a
 * "player" extra in the result intent. onCreate reads the level index from the "level_nr" extra
 * and then calls loadPositions, which rebuilds the adapter from LevelVerifier.loadSolutions and
 * records on the level whether any solution exists. A context menu on each row opens, copies,
 * shares or deletes a position. The options menu pastes a move string from the clipboard, or sends
 * the board as text to an external solver and offers to save the solution it returns.
 */
package nl.raltenia.soko;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.TextView;

import java.security.NoSuchAlgorithmException;
import java.util.List;

import nl.raltenia.soko.direction.Board;
import nl.raltenia.soko.direction.CellSymbols;
import nl.raltenia.soko.direction.Level;
import nl.raltenia.soko.direction.LevelCollection;
import nl.raltenia.soko.direction.LevelVerifier;
import nl.raltenia.soko.direction.Player;

public class OpenPosition extends ExpandableListActivity {

	/**
	 * Splits one flat positions array into two groups by board completeness: group 0 holds
	 * incomplete boards, group 1 complete ones, each keeping array order. For example, with [A
	 * complete, B incomplete, C incomplete], group 0 child 1 is C and group 1 child 0 is A.
	 */
	public class PositionListAdapter extends BaseExpandableListAdapter {

		private LevelVerifier[] positions;
		/**
		 * Titles come from the enclosing activity's resources, and their order must match group
		 * indices 0 and 1 used throughout the adapter.
		 */
		private String[] groupTitles = new String[] { getString(R.string.position_positions_text), getString(R.string.position_solutions_text) };

		public PositionListAdapter(LevelVerifier[] positions) {
			this.positions = positions;
		}

		/**
		 * Inflates a new position_item view on every call; group and child views both use this
		 * layout and cast it to TextView.
		 */
		public View createItemView(ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			return inflater.inflate(R.layout.position_item, parent, false);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// index counts only the entries that fall in the requested group, so childPosition is
			// a position within that group, not within the array.
			int index = 0;
			if (groupPosition == 0) {
				for (LevelVerifier player : positions) {
					if (!player.getBoard().isComplete()) {
						if (index == childPosition)
							return player;
						else
							index++;
					}
				}
			}
			if (groupPosition == 1) {
				for (LevelVerifier player : positions) {
					if (player.getBoard().isComplete()) {
						if (index == childPosition)
							return player;
						else
							index++;
					}
				}
			}
			// Reached when the group is neither 0 nor 1, and also when childPosition is past the
			// end of a valid group; the message then still names the group.
			throw new AssertionError("Invalid groupPosition: " + groupPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// The id is only the index within its group, so the two groups reuse the same ids.
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			TextView result = (TextView) createItemView(parent);
			// The cast to Player requires every LevelVerifier to be a Player; the row text formats
			// its move count and push count.
			Player pos = (Player) getChild(groupPosition, childPosition);
			result.setText(String.format(getString(R.string.position_item_title), pos.getMoveCount(), pos.countPushes()));
			return result;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// The counting rule must match getChild's filter exactly, or the list would ask for
			// children that getChild cannot find.
			if (groupPosition == 0) {
				int result = 0;
				for (LevelVerifier player : positions) {
					if (!player.getBoard().isComplete()) {
						result++;
					}
				}
				return result;
			}
			if (groupPosition == 1) {
				int result = 0;
				for (LevelVerifier player : positions) {
					if (player.getBoard().isComplete()) {
						result++;
					}
				}
				return result;
			}
			throw new AssertionError("Invalid groupPosition: " + groupPosition);
		}

		@Override
		public Object getGroup(int groupPosition) {
			// Valid only for 0 and 1; any other index throws ArrayIndexOutOfBoundsException.
			return groupTitles[groupPosition];
		}

		@Override
		public int getGroupCount() {
			return groupTitles.length;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			TextView result = (TextView) createItemView(parent);
			result.setText(getGroup(groupPosition).toString());
			return result;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	/**
	 * Index of the level within the level set taken from the intent; it must be set before
	 * loadPositions or any menu action runs.
	 */
	int levelNr;
	ExpandableListAdapter adapter;

	/**
	 * Rebuilds the whole list from stored solutions, so it is called from onCreate and again after
	 * a solution is saved or deleted.
	 */
	private void loadPositions() {
		Level level = ((SokoApplication) getApplication()).getLevelSet(getIntent()).get(levelNr);
		Board board = level.getBoard();
		LevelVerifier[] positions;
		try {
			// Checked exceptions from loading are rethrown unchecked, which ends the activity with
			// a crash rather than an empty list.
			positions = LevelVerifier.loadSolutions(board, this);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
		// The level counts as solved when at least one loaded position is complete, so deleting
		// its last solution clears the flag again.
		boolean solved = false;
		for (LevelVerifier pos : positions) {
			if (pos.getBoard().isComplete())
				solved = true;
		}
		level.setSolved(solved);
		adapter = new PositionListAdapter(positions);
		setListAdapter(adapter);
		// Long-pressing a row opens the context menu built in onCreateContextMenu.
		registerForContextMenu(getExpandableListView());
		getExpandableListView().expandGroup(0);
		getExpandableListView().expandGroup(1);
	}

	@SuppressWarnings("deprecation")
	private void copyToClipboard(String text) {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(text);
	}

	/**
	 * Returns true when at least one activity resolves the action under MATCH_DEFAULT_ONLY; used
	 * to enable the solver menu item.
	 */
	public static boolean isIntentHandled(Context context, String intent) {
		Intent i = new Intent(intent);
		List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);

		return list.size() > 0;
	}

	@SuppressWarnings("deprecation")
	private String readClipboardText() {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		if (!clipboard.hasText())
			return null;
		CharSequence sequence = clipboard.getText();
		if (sequence == null)
			return null;
		return sequence.toString();
	}

	@SuppressWarnings("deprecation")
	private boolean clipboardHasText() {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		return clipboard.hasText();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1, the solver request started from the options menu, is handled.
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				final String solution = data.getStringExtra("SOLUTION");
				if (solution != null) {
					final Level level = ((SokoApplication) getApplication()).getLevelSet(getIntent()).get(levelNr);
					Board board = level.getBoard();
					// Replays moves on a clone so the level's own board is left unchanged.
					final Player player = new Player();
					try {
						player.setBoard((Board) board.clone());
					} catch (CloneNotSupportedException e) {
						throw new RuntimeException(e);
					}
					// The save prompt appears only when the solver's move string applies and
					// leaves the board complete; any other result is ignored without a message.
					if (player.canApplyUdlr(solution) && player.getBoard().isComplete()) {
						new AlertDialog.Builder(this).setMessage(R.string.save_solver_solution_text)
							.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									try {
										player.saveSolution(OpenPosition.this);
									} catch (NoSuchAlgorithmException e) {
										throw new RuntimeException(e);
									} catch (CloneNotSupportedException e) {
										throw new RuntimeException(e);
									}
									// Reloads so the new solution appears in group 1 and the
									// level's solved flag is updated.
									loadPositions();
								}
							})
							.setNegativeButton(R.string.no_text, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {}
							}).show();
					}
				}
			}
			break;
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// A plain tap returns the position to the caller and closes this activity; putExtra needs
		// the LevelVerifier to be Serializable or Parcelable.
		LevelVerifier player = (LevelVerifier) adapter.getChild(groupPosition, childPosition);
		Intent i = new Intent();
		i.putExtra("player", player);
		setResult(RESULT_OK, i);
		finish();
		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) item.getMenuInfo();
		// Actions apply only to child rows; long-presses on group headers fall through to return
		// false.
		if (ExpandableListView.getPackedPositionType(info.packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
			final LevelVerifier player = (LevelVerifier) adapter.getChild(groupPos, childPos);

			switch (item.getItemId()) {
			case R.id.open_position_button:
				Intent i = new Intent();
				i.putExtra("player", player);
				setResult(RESULT_OK, i);
				finish();
				return true;

			case R.id.copy_position_button:
				copyToClipboard(player.toUdlrString(false));
				return true;

			case R.id.share_position_button:
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				LevelCollection levelSet = ((SokoApplication) getApplication()).getLevelSet(getIntent());
				Level level = levelSet.get(levelNr);
				String author = level.getAuthor();
				// Falls back to the collection's author when the level has none or an empty one.
				if (author == null || author.length() == 0)
					author = levelSet.getAuthor();
				// The subject uses the solution wording for complete boards and the position
				// wording otherwise; both are filled with collection title, level title and
				// author.
				sendIntent.putExtra(Intent.EXTRA_SUBJECT,
					player.getBoard().isComplete() ? getString(R.string.position_share_solution_subject_text, levelSet.getTitle(), level.getTitle(), author) : getString(
						R.string.position_share_position_subject_text, levelSet.getTitle(), level.getTitle(), author));
				sendIntent.putExtra(Intent.EXTRA_TEXT, player.toUdlrString(false));

				startActivity(Intent.createChooser(sendIntent, null));
				return true;

			case R.id.delete_position_button:
				new AlertDialog.Builder(this).setMessage(getString(R.string.position_delete_confirm_text))
					.setPositiveButton(getString(R.string.yes_text), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							player.deleteSolution(OpenPosition.this);
							loadPositions();
						}
					})
					.setNegativeButton(getString(R.string.no_text), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {}
					}).show();
				return true;
			}
			// An unrecognised item id on a child row is still reported as handled.
			return true;
		}

		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The SDK level is parsed from the string form; the light theme is set before
		// super.onCreate so that it takes effect on older releases.
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB) {
			setTheme(android.R.style.Theme_Light);
		}
		super.onCreate(savedInstanceState);
		// The intent must carry extras with "level_nr", or getExtras returns null and this line
		// throws.
		levelNr = getIntent().getExtras().getInt("level_nr");
		loadPositions();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) menuInfo;
		// Inflates the menu only for child rows, matching the check in onContextItemSelected.
		if (ExpandableListView.getPackedPositionType(info.packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.position_context_menu, menu);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.position_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.paste_position_button:
			String clip = readClipboardText();
			if (clip != null) {
				Level level = ((SokoApplication) getApplication()).getLevelSet(getIntent()).get(levelNr);
				Board board = level.getBoard();
				Player player = new Player();
				try {
					player.setBoard((Board) board.clone());
				} catch (CloneNotSupportedException e) {
					throw new RuntimeException(e);
				}
				// Pasted text is accepted only if its moves apply to a fresh copy of the level
				// board; otherwise nothing happens, though the item still counts as handled.
				if (player.canApplyUdlr(clip)) {
					player.updateMoveFlags();
					Intent i = new Intent();
					i.putExtra("player", player);
					setResult(RESULT_OK, i);
					finish();
				}
			}
			return true;
		case R.id.start_solver_button:
			Level level = ((SokoApplication) getApplication()).getLevelSet(getIntent()).get(levelNr);
			Board board = level.getBoard();
			// Serialize the board row by row as text for the external solver
			StringBuilder builder = new StringBuilder();
			// Each row ends with a newline; a 3-wide, 2-high board yields three symbols, '\n',
			// three symbols, '\n', eight characters in all.
			for (int y = 0; y < board.getHeight(); y++) {
				for (int x = 0; x < board.getWidth(); x++) {
					builder.append(CellSymbols.getSymbol(board.get(x, y)));
				}
				builder.append('\n');
			}
			Intent intent = new Intent("com.example.sokosolver.SOLVE");
			intent.putExtra("LEVEL", builder.toString());
			// Request code 1 routes the reply to the case in onActivityResult.
			startActivityForResult(intent, 1);
			return true;
		// The home action closes the activity without setting a result.
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean canPaste;
		// Below Android 12 the clipboard text is replayed to decide whether paste is enabled; from
		// Android 12 on only hasText is checked, so text that does not apply can still enable the
		// item, and onOptionsItemSelected then ignores it.
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.S) {
			String clip = readClipboardText();
			if (clip != null) {
				Level level = ((SokoApplication) getApplication()).getLevelSet(getIntent()).get(levelNr);
				Board board = level.getBoard();
				Player player = new Player();
				try {
					player.setBoard((Board) board.clone());
				} catch (CloneNotSupportedException e) {
					throw new RuntimeException(e);
				}
				canPaste = player.canApplyUdlr(clip);
			} else
				canPaste = false;
		} else {
			canPaste = clipboardHasText();
		}
		menu.findItem(R.id.paste_position_button).setEnabled(canPaste);
		// The solver item is enabled only when some installed activity handles the solve action.
		boolean canStartSolver = isIntentHandled(this, "com.example.sokosolver.SOLVE");
		menu.findItem(R.id.start_solver_button).setEnabled(canStartSolver);
		return true;
	}
}
