/*
 * Finds the manifest's launcher activity through the package manager and builds it with
 * Robolectric. It casts the result to LevelSets, then prints the title, each group in brackets,
 * and that group's level set titles indented below it.
 */
package nl.raltenia.soko;

import android.content.Intent;
import android.widget.ExpandableListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: runs the launcher activity and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws ClassNotFoundException {
		android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
		// The manifest's launcher activity, found as the system finds it.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The cast fails unless the launcher activity is LevelSets.
		LevelSets screen = (LevelSets) Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(android.app.Activity.class), launch).setup().get();
		System.out.println(screen.getTitle());
		ExpandableListAdapter adapter = screen.getExpandableListView().getExpandableListAdapter();
		for (int group = 0; group < adapter.getGroupCount(); group++) {
			System.out.println("[" + adapter.getGroup(group) + "]");
			for (int child = 0; child < adapter.getChildrenCount(group); child++) {
				// Children are read as LevelSets.LevelSetItem to reach their title field.
				System.out.println("  " + ((LevelSets.LevelSetItem) adapter.getChild(group, child)).title);
			}
		}
	}
}
