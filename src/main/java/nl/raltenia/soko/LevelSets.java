/*
 * Shows level sets as an expandable list: two fixed groups of sets bundled as raw resources,
 * followed by groups built from files found under a "levels" folder in app storage.
 * LevelSetAdapter scans that folder only when it is constructed, so loadLevelSets builds a new
 * adapter after a download, rename or delete. Group expansion state is written to default shared
 * preferences by the collapse and expand listeners and read back in loadLevelSets. Tapping a
 * child, or choosing Open from its context menu, sends the set to a level chooser activity through
 * intent extras. Rename and delete act on the file behind an entry.
 */
package nl.raltenia.soko;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.SingleLineTransformationMethod;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LevelSets extends ExpandableListActivity {

	/**
	 * Replaced on every loadLevelSets call; onChildClick and onContextItemSelected read children
	 * from it, so its positions must match the list currently shown.
	 */
	ExpandableListAdapter adapter;

	/**
	 * Builds a fresh adapter, which rescans storage, then expands each group whose saved flag is
	 * true or absent, so groups start expanded by default.
	 */
	private void loadLevelSets() {
    	adapter = new LevelSetAdapter();
    	
    	setListAdapter(adapter);
    	
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	
		// Read from the adapter just installed: two built-in groups plus one for each group found
		// in storage.
		int cnt = getExpandableListView().getExpandableListAdapter().getGroupCount();

		for (int i = 0; i < cnt; i++) {
			boolean expanded;
			
			// Positions 0 and 1 are the built-in groups and use position-based keys.
			if (i < 2) {
				expanded = prefs.getBoolean("levelsets_group_" + i + "_expanded", true);
			} else {
				LevelSetGroup lsg = (LevelSetGroup)getExpandableListView().getExpandableListAdapter().getGroup(i);
				
				// The only non-custom group past position 1 is the downloaded group at position 2,
				// which also uses a position key. Folder groups are keyed by folder name, so their
				// state follows the folder even when sorting moves it to another position.
				if (!lsg.custom) {
					expanded = prefs.getBoolean("levelsets_group_" + i + "_expanded", true);
				} else {
					expanded = prefs.getBoolean("levelsets_group_custom_" + lsg.name + "_expanded", true);
				}
			}
			
			// expandGroup fires the expand listener registered in onCreate, which writes the same
			// true value back.
			if (expanded) {
				getExpandableListView().expandGroup(i);
			}
		}
	}

	/**
	 * Uses the same key scheme as loadLevelSets; a key name changed in only one of the two places
	 * loses the saved state. Called from the collapse and expand listeners.
	 */
	private void saveGroupExpanded(int group, boolean expanded) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		
		if (group < 2) {
			editor.putBoolean("levelsets_group_" + group + "_expanded", expanded);
		} else {
			LevelSetGroup lsg = (LevelSetGroup)getExpandableListView().getExpandableListAdapter().getGroup(group);
			
			if (!lsg.custom) {
				editor.putBoolean("levelsets_group_" + group + "_expanded", expanded);
			} else {
				editor.putBoolean("levelsets_group_custom_" + lsg.name + "_expanded", expanded);
			}
		}
		
		editor.commit();
	}


	/**
	 * Built-in sets are passed by raw resource id and title, file sets only by their absolute
	 * path.
	 */
	private void openLevelSet(LevelSetItem levelSet) {
		Intent i;

		// Build.VERSION.SDK is a string, so it is parsed: for example "3" gives 3, which is below
		// DONUT (4) and selects ChooseLevel.
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.DONUT) {
			i = new Intent(this, ChooseLevel.class);
		} else {
			i = new Intent(this, ChooseLevel4.class);
		}

		if (levelSet instanceof BuiltinLevelSet) {
			BuiltinLevelSet bls = (BuiltinLevelSet)levelSet;
			i.putExtra("levelset_resourceid", bls.resourceId);
			i.putExtra("levelset_name", levelSet.title);
		}
		if (levelSet instanceof FileLevelSet) {
			FileLevelSet fls = (FileLevelSet)levelSet;
			i.putExtra("levelset_filename", fls.path);
		}

		startActivity(i);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Browser is started with the download menu item's id as request code. Any result,
		// whatever its resultCode, triggers a rescan so new downloads appear.
		if (requestCode == R.id.download_levelsets_button) {
			loadLevelSets();
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// Returning true marks the click as handled.
		openLevelSet((LevelSetItem)adapter.getChild(groupPosition, childPosition));
		return true;
	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Only child entries get a menu (see onCreateContextMenu), so group positions fall through
		// to return false.
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo)item.getMenuInfo();

		if (ExpandableListView.getPackedPositionType(info.packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);

			final LevelSetItem child = (LevelSetItem)adapter.getChild(groupPos, childPos);

			switch (item.getItemId()) {
				case R.id.open_levelset_button:
					openLevelSet(child);
					break;

				// Reached only for file groups, because rename is disabled for groups 0 and 1,
				// whose children are BuiltinLevelSet.
				case R.id.rename_levelset_button:
					final File levelFile = new File(((FileLevelSet)child).path);

					// A single-line input prefilled with the current file name.
					final EditText input = new EditText(this);
					input.setTransformationMethod(new SingleLineTransformationMethod());
					input.setText(levelFile.getName());

					AlertDialog.Builder ad = new AlertDialog.Builder(this);
					ad.setTitle(R.string.rename_levelset_dialog_title_text).setView(input).setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							String newName = input.getText().toString();

							// The file stays in the same folder; only its name changes.
							File newFile = new File(levelFile.getParent(), newName);

							// On failure a message is shown, and the list is reloaded either way.
							if (!levelFile.renameTo(newFile)) {
								AlertDialog.Builder ad = new AlertDialog.Builder(LevelSets.this);
								ad.setMessage(R.string.rename_levelset_failed_text).setPositiveButton(R.string.ok_text, null).show();
							}

							// The adapter holds a snapshot of the folder, so it must be rebuilt to
							// show the new name.
							loadLevelSets();
						}
					}).setNegativeButton(R.string.cancel_text, null).show();
					break;

				case R.id.delete_levelset_button:
					// The file is deleted only after the user confirms with Yes.
					AlertDialog.Builder ad2 = new AlertDialog.Builder(this);
					ad2.setMessage(R.string.delete_levelset_confirm_text).setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							File file = new File(((FileLevelSet)child).path);

							file.delete();

							// The rebuilt list is read from disk, so the entry disappears once the
							// file is gone.
							loadLevelSets();
						}
					}).setNegativeButton(R.string.no_text, null).show();
					break;
			}

			return true;
		}

		return false;
	}

	@Override
	public void onCreate(Bundle icicle) {
		int sdk = Integer.parseInt(Build.VERSION.SDK);
		
		// The light theme is applied only below Honeycomb; setTheme runs before super.onCreate so
		// it takes effect for this activity.
		if (sdk < Build.VERSION_CODES.HONEYCOMB) {
			setTheme(android.R.style.Theme_Light);
		}
		
		super.onCreate(icicle);

		// A long press on a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(getExpandableListView());

		// These listeners persist expansion state. They are registered before loadLevelSets runs,
		// so the expandGroup calls made there also pass through them.
		getExpandableListView().setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int groupPosition) {
				saveGroupExpanded(groupPosition, false);
			}
		});

		getExpandableListView().setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				saveGroupExpanded(groupPosition, true);
			}
		});

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// On the very first launch the key is absent, so this reads true.
		boolean neverstarted = prefs.getBoolean("never_started", true);

		if (neverstarted) {
			SharedPreferences.Editor editor = prefs.edit();

			editor.putBoolean("never_started", false);

			// On Honeycomb and later the 3.0 flag is cleared too, so the else branch below never
			// forces the toolbar on for this install.
			if (sdk >= Build.VERSION_CODES.HONEYCOMB) {
				editor.putBoolean("never_started_11", false);
			}
			
			// Devices without a touchscreen get the toolbar hidden.
			if (getResources().getConfiguration().touchscreen == Configuration.TOUCHSCREEN_NOTOUCH) {
				editor.putBoolean("show_toolbar", false);
			}
			
			editor.commit();

			AlertDialog.Builder ad = new AlertDialog.Builder(this);

			ad.setMessage(R.string.first_startup_text);

			ad.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent(LevelSets.this, Help.class);
					i.putExtra("level_nr", 0);
					startActivity(i);
				}
			});

			ad.setNegativeButton(R.string.no_text, null);

			ad.show();
		} else {
			// Android 3.0 specific startup check

			if (sdk >= Build.VERSION_CODES.HONEYCOMB) {
				// True only when the app has started before but the 3.0 flag was never written,
				// which happens when those earlier starts ran below Honeycomb. The toolbar is then
				// switched on once.
				boolean neverstarted_11 = prefs.getBoolean("never_started_11", true);

				if (neverstarted_11) {
					SharedPreferences.Editor editor = prefs.edit();
	
					editor.putBoolean("never_started_11", false);
                    editor.putBoolean("show_toolbar", true);
		
					editor.commit();
				}
			}
		}

		// Runs on every create, after the listeners above are in place.
		loadLevelSets();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Only child rows get a menu; group rows get none.
		super.onCreateContextMenu(menu, v, menuInfo);

		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo)menuInfo;

		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);

		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			getMenuInflater().inflate(R.menu.levelset_context_menu, menu);

			// Built-in sets live in resources, so rename and delete are disabled for groups 0 and
			// 1.
			if (groupPos == 0 || groupPos == 1) {
				menu.findItem(R.id.rename_levelset_button).setEnabled(false);
				menu.findItem(R.id.delete_levelset_button).setEnabled(false);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.levelsets_menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;

		switch (item.getItemId()) {
			case R.id.download_levelsets_button:
				// The item id doubles as the request code that onActivityResult matches.
				startActivityForResult(new Intent(this, Browser.class), R.id.download_levelsets_button);
				return true;
			case R.id.open_preferences_button:
				startActivity(new Intent(this, Preferences.class));
				return true;
			case R.id.help_button:
				i = new Intent(this, Help.class);
				// Passes level_nr 0 to Help, as the first-run dialog does.
				i.putExtra("level_nr", 0);
				startActivity(i);
				return true;
			case R.id.about_button:
				startActivity(new Intent(this, About.class));
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * A list group of file sets. name is the header text and, for custom (subfolder) groups, part
	 * of the expansion preference key.
	 */
	private static class LevelSetGroup extends ArrayList<FileLevelSet> {
		public String name;
		public boolean custom;

		public LevelSetGroup(int capacity, String name,boolean custom) {
			super(capacity);
			this.name = name;
			this.custom = custom;
		}

		public void sortLevels() {
			Collections.sort(this, new Comparator<FileLevelSet>() {
				@Override
				public int compare(FileLevelSet object1, FileLevelSet object2) {
					// Case-insensitive order by full path. All files in one group share a folder,
					// so this amounts to ordering by file name.
					return object1.path.compareToIgnoreCase(object2.path);
				}
			});
		}

		@Override
		public String toString() {
			// getGroupView shows groups through toString, so this returns the header text.
			return name;
		}
	}

	/**
	 * Base type for list children; title is the text shown in each row.
	 */
	public static class LevelSetItem {
		public String title;
	}

	public static class FileLevelSet extends LevelSetItem {
		/**
		 * Absolute file path, sent to the chooser and used by rename and delete.
		 */
		public String path;

		public FileLevelSet(String title, String path) {
			this.title = title;
			this.path = path;
		}
	}

	public static class BuiltinLevelSet extends LevelSetItem {
		/**
		 * A raw resource id that is handed to the chooser as the set's source.
		 */
		public int resourceId;

		public BuiltinLevelSet(String title, int resourceId) {
			this.title = title;
			this.resourceId = resourceId;
		}
	}

	// Adapter for ExpandableListView.
	public class LevelSetAdapter extends BaseExpandableListAdapter {

		/**
		 * Headers for the two fixed groups at positions 0 and 1. Its length is the built-in part
		 * of getGroupCount.
		 */
		private String[] groupNames = { getString(R.string.levelsets_builtin_beginner_text), getString(R.string.levelsets_builtin_normal_text) };
		private BuiltinLevelSet[] beginnerLevelSets = {
			new BuiltinLevelSet("Microban", R.raw.microban), new BuiltinLevelSet("Microban II", R.raw.microban_ii),
			new BuiltinLevelSet("Microban III", R.raw.microban_iii),
			new BuiltinLevelSet("Microban IV", R.raw.microban_iv), new BuiltinLevelSet("Minicosmos", R.raw.minicosmos),
			new BuiltinLevelSet("Microcosmos", R.raw.microcosmos)
		};
		private BuiltinLevelSet[] normalLevelSets = {
			new BuiltinLevelSet("Nabokosmos", R.raw.nabokosmos), new BuiltinLevelSet("Picokosmos", R.raw.picokosmos),
			new BuiltinLevelSet("Cosmopoly", R.raw.cosmopoly), new BuiltinLevelSet("Cosmonotes", R.raw.cosmonotes),
			new BuiltinLevelSet("Myriocosmos", R.raw.myriocosmos),
			new BuiltinLevelSet("Yoshio Musare Auto-generated", R.raw.yoshio_auto52),
			new BuiltinLevelSet("Yoshio Musare Handmade", R.raw.yoshio_handmade),
			new BuiltinLevelSet("GrigrStar", R.raw.grigrstar),
			new BuiltinLevelSet("GrigrSun", R.raw.grigrsun)
		};

		/**
		 * Groups at adapter positions 2 and up: position p maps to groups.get(p - 2).
		 */
		private ArrayList<LevelSetGroup> groups = new ArrayList<LevelSetGroup>();
		
		/**
		 * Each subfolder of levels/ becomes a custom group of its regular files, and files lying
		 * directly in levels/ are collected into one downloaded group. If the files dir or levels/
		 * is missing, only the two built-in groups remain.
		 */
		public LevelSetAdapter() {
			// Download directory
			LevelSetGroup downloadDirGroup = null;
			
			File filesDir = StorageLocator.getFilesDir(LevelSets.this, null);
			
			if (filesDir != null) {
				File levelsDirFile = new File(filesDir, "levels/");
				
				if (levelsDirFile.exists()) {
					File[] levelSetDirFiles = levelsDirFile.listFiles();
					
					if (levelSetDirFiles != null) {
						for (File levelSetDirFile : levelSetDirFiles) {
							if (levelSetDirFile.isDirectory()) {
								
								File[] levelSets = levelSetDirFile.listFiles(new FileFilter() {
									@Override
									public boolean accept(File pathname) {
										// Nested folders are skipped; only regular files are
										// listed.
										return pathname.isFile();
									}
								});
								
								// An empty subfolder still yields an empty group, because
								// listFiles returns an empty array for it; null comes only from a
								// listing error.
								if (levelSets != null) {
									LevelSetGroup lsg = new LevelSetGroup(levelSets.length, levelSetDirFile.getName(), true);

									for (File levelSet : levelSets) {
										lsg.add(new FileLevelSet(levelSet.getName(), levelSet.getAbsolutePath()));
									}

									groups.add(lsg);
								}
							} else {
								if (downloadDirGroup == null) {
									downloadDirGroup = new LevelSetGroup(10, getString(R.string.levelsets_downloaded_text), false);
								}
								
								downloadDirGroup.add(new FileLevelSet(levelSetDirFile.getName(), levelSetDirFile.getAbsolutePath()));
							}
						}
					}

					// Folder groups are sorted by name, ignoring case. The downloaded group is
					// inserted at the front afterwards, so it sits at position 2. For example,
					// folders "b" and "A" plus loose files give: beginner, normal, downloaded, A,
					// b.
					Collections.sort(groups, new Comparator<LevelSetGroup>() {
						@Override
						public int compare(LevelSetGroup object1, LevelSetGroup object2) {
							return object1.name.compareToIgnoreCase(object2.name);
						}
					});
					
					if (downloadDirGroup != null) {
						groups.add(0, downloadDirGroup);
					}

					for (LevelSetGroup group : groups) {
						group.sortLevels();
					}
				}
			}
		}

		/**
		 * Used for both group and child rows; a new row is inflated on every call.
		 */
		public View createItemView(ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			return inflater.inflate(R.layout.levelset_item, parent, false);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Positions 0 and 1 index the fixed arrays, and higher positions index the scanned
			// groups with an offset of 2: for example, group 3 child 0 is groups.get(1).get(0).
			if (groupPosition == 0) {
				return beginnerLevelSets[childPosition];
			}

			if (groupPosition == 1) {
				return normalLevelSets[childPosition];
			}

			if (groupPosition >= 2) {
				return groups.get(groupPosition - 2).get(childPosition);
			}

			// Only a negative position gets here.
			throw new AssertionError("Invalid groupPosition: " + groupPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Child ids are their positions within the group.
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			TextView textView = (TextView)createItemView(parent);
			textView.setText(((LevelSetItem)getChild(groupPosition, childPosition)).title);
			return textView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			if (groupPosition == 0) {
				return beginnerLevelSets.length;
			}

			if (groupPosition == 1) {
				return normalLevelSets.length;
			}

			if (groupPosition >= 2) {
				return groups.get(groupPosition - 2).size();
			}

			throw new AssertionError("Invalid groupPosition: " + groupPosition);
		}

		@Override
		public Object getGroup(int groupPosition) {
			// Returns a String for the fixed groups and a LevelSetGroup otherwise. loadLevelSets
			// and saveGroupExpanded cast to LevelSetGroup only for positions 2 and up.
			return groupPosition < 2 ? groupNames[groupPosition] : groups.get(groupPosition - 2);
		}

		@Override
		public int getGroupCount() {
			return groupNames.length + groups.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			TextView textView = (TextView)createItemView(parent);
			textView.setText(getGroup(groupPosition).toString());
			return textView;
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

}
