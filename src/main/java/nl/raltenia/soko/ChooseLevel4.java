/*
 * Shows the levels of one level set on a two-page ViewPager, with a list on page 0 and a grid on
 * page 1, both built from the same LevelCollection through LevelListAdapter. Tapping a row on
 * either page starts Play with the level set extras plus the tapped position as "level_nr". The
 * current page is saved to default shared preferences in onPause and restored in onCreate. On each
 * resume the live pages refresh their adapters and, for editable sets, a LevelSolvedChecker runs
 * on a background thread and posts to SolvedHandler, which marks the row at arg1 as solved;
 * onPause cancels that checker.
 */
package nl.raltenia.soko;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import nl.raltenia.soko.direction.LevelCollection;

/**
 * An activity that presents the levels of a level set to choose from.
 */
@TargetApi(Build.VERSION_CODES.DONUT)
public class ChooseLevel4 extends android.support.v4.app.FragmentActivity implements
		OnItemClickListener {
	/**
	 * The handler holds the activity only through a weak reference, so messages still queued by
	 * the background thread do not keep a finished activity reachable.
	 */
	private SolvedHandler handler = new SolvedHandler(this);
	/**
	 * Stays null until startSolvedCheck runs for an editable set, which is why onPause checks it
	 * before cancelling.
	 */
	private LevelSolvedChecker solvedChecker = null;
	private LevelPagerAdapter pagerAdapter;
	private LevelCollection levelSet;
	private ViewPager pager;

	/**
	 * Marks the level given in arg1 as solved in the list and the grid.
	 */
	private static class SolvedHandler extends Handler {
		private WeakReference<ChooseLevel4> levelRef;

		public SolvedHandler(ChooseLevel4 level) {
			levelRef = new WeakReference<ChooseLevel4>(level);
		}

		@Override
		public void handleMessage(Message msg) {
			// If the activity has already been collected, the message is simply dropped.
			ChooseLevel4 level = levelRef.get();
			if (level != null) {
				LevelListFragment listfragment = (LevelListFragment) level.pagerAdapter
						.getCachedFragment(0);
				// Both the fragment and its view must exist, because getListView needs the content
				// view that is created with it.
				if (listfragment != null && listfragment.getView() != null) {
					ListView listview = listfragment.getListView();
					// arg1 is an adapter position, but getChildAt counts only on-screen children,
					// so the first visible position is subtracted; for example, arg1 12 with row
					// 10 first on screen gives child 2, and a row scrolled out of view gives an
					// index that makes getChildAt return null.
					View target = listview.getChildAt(msg.arg1
							- listview.getFirstVisiblePosition());
					if (target != null) {
						TextView solvedfield = (TextView) target
								.findViewById(R.id.solvedtext);
						solvedfield.setText(level.getString(R.string.solved_text));
					}
				}
				LevelGridFragment gridfragment = (LevelGridFragment) level.pagerAdapter
						.getCachedFragment(1);
				if (gridfragment != null && gridfragment.getView() != null) {
					GridView gridview = gridfragment.getGridView();
					View target = gridview.getChildAt(msg.arg1
							- gridview.getFirstVisiblePosition());
					if (target != null) {
						TextView solvedfield = (TextView) target
								.findViewById(R.id.solvedtext);
						solvedfield.setText(level.getString(R.string.solved_text));
					}
				}
			}
		}
	}

	/**
	 * A new checker and thread are made on every call, which happens on every onResume, and
	 * non-editable sets are not checked at all.
	 */
	private void startSolvedCheck() {
		if (levelSet.getEditable()) {
			solvedChecker = new LevelSolvedChecker(getApplicationContext(),
					levelSet, handler);
			new Thread(solvedChecker).start();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Build.VERSION.SDK is a string, so it is parsed first; setTheme has to run before
		// super.onCreate and setContentView for the theme to apply.
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB) {
			setTheme(android.R.style.Theme_Light);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chooselevel);

		levelSet = ((SokoApplication) getApplication())
				.getLevelSet(getIntent());
		// A null set finishes the activity, leaving pagerAdapter and pager unset.
		if (levelSet == null) {
			finish();
		} else {
			// The intent extras are handed on so that each page fragment can look up the same
			// level set by itself.
			pagerAdapter = new LevelPagerAdapter(getSupportFragmentManager(), getIntent().getExtras());

			pager = (ViewPager) findViewById(R.id.pager);
			pager.setAdapter(pagerAdapter);
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			// Restores the page saved by onPause, defaulting to 0, the list.
			int pos = prefs.getInt("chooselevel_viewpager_index", 0);
			pager.setCurrentItem(pos);
			setTitle(String.format(getString(R.string.chooselevel_title_text),
					levelSet.getTitle()));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.levelset_menu, menu);
		return true;
	}

	public static class LevelListFragment extends ListFragment {
		/**
		 * Only the level-set extras are copied, into a fresh bundle that becomes the fragment
		 * arguments.
		 */
		static LevelListFragment newInstance(Bundle args) {
			LevelListFragment fragment = new LevelListFragment();
			Bundle newargs = new Bundle();
			SokoApplication.copyLevelSetExtras(args, newargs);
			fragment.setArguments(newargs);
			return fragment;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			// This runs in onActivityCreated because it needs the host activity, which must
			// implement OnItemClickListener as ChooseLevel4 does.
			LevelCollection levelSet = ((SokoApplication) getActivity()
					.getApplication()).getLevelSet(getArguments());
			setListAdapter(new LevelListAdapter(getActivity(), R.layout.chooselevel_item,
					levelSet));
			getListView().setOnItemClickListener((OnItemClickListener) getActivity());
		}
	}

	public static class LevelGridFragment extends Fragment {
		static LevelGridFragment newInstance(Bundle args) {
			LevelGridFragment fragment = new LevelGridFragment();
			Bundle newargs = new Bundle();
			SokoApplication.copyLevelSetExtras(args, newargs);
			fragment.setArguments(newargs);
			return fragment;
		}

		public GridView getGridView() {
			// getView is non-null only after onCreateView has run.
			return (GridView) getView().findViewById(R.id.grid);
		}

		@Override
		public View onCreateView(
				LayoutInflater inflater,
				ViewGroup parent, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.chooselevel_grid, parent, false);

			LevelCollection levelcoll = ((SokoApplication) getActivity()
					.getApplication()).getLevelSet(getArguments());
			GridView grid = (GridView) v.findViewById(R.id.grid);
			grid.setAdapter(new LevelListAdapter(getActivity(),
					R.layout.chooselevel_grid_item, levelcoll));
			grid.setOnItemClickListener((OnItemClickListener) getActivity());
			return v;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

		}
	}

	/**
	 * Provides exactly two pages and keeps weak references to the fragments under their positions
	 * so the activity can reach them. The cache is filled in instantiateItem rather than getItem,
	 * because FragmentPagerAdapter may reuse a fragment already held by the fragment manager
	 * without calling getItem.
	 */
	public static class LevelPagerAdapter extends FragmentPagerAdapter {
		private Bundle args;
		SparseArray<WeakReference<Fragment>> fragments = new SparseArray<WeakReference<Fragment>>();

		public LevelPagerAdapter(FragmentManager fm, Bundle args) {
			super(fm);
			this.args = args;
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
			case 0:
				return LevelListFragment.newInstance(args);
			// Every position other than 0 gives the grid, and getCount limits positions to 0 and
			// 1.
			default:
				return LevelGridFragment.newInstance(args);
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = (Fragment) super
					.instantiateItem(container, position);
			fragments.put(position, new WeakReference<Fragment>(fragment));
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The cache entry is dropped before the fragment is destroyed, so getCachedFragment
			// returns null for pages that are gone.
			fragments.remove(position);
			super.destroyItem(container, position, object);
		}

		public Fragment getCachedFragment(int position) {
			WeakReference<Fragment> ref = fragments.get(position);
			if (ref != null) {
				return ref.get();
			} else {
				return null;
			}
		}

		@Override
		public int getCount() {
			return 2;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items return true; anything else goes to the superclass.
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.levelset_info_button:
			Intent aboutintent = new Intent(this, AboutLevelSet.class);
			SokoApplication.copyLevelSetExtras(this.getIntent(), aboutintent);
			startActivity(aboutintent);
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(this, Play.class);
		SokoApplication.copyLevelSetExtras(this.getIntent(), intent);
		// The position means the same level in list and grid, since both adapters wrap the same
		// collection.
		intent.putExtra("level_nr", position);
		startActivity(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stops the background check so it does not post to rows while the activity is paused.
		if (solvedChecker != null) {
			solvedChecker.cancel();
		}

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		Editor editor = prefs.edit();
		editor.putInt("chooselevel_viewpager_index", pager.getCurrentItem());
		editor.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A page the pager has not created yet has no cached fragment and is skipped; otherwise
		// its rows are redrawn on every return to this activity.
		LevelListFragment listfragment = (LevelListFragment) pagerAdapter
				.getCachedFragment(0);
		if (listfragment != null) {
			LevelListAdapter listadapter = (LevelListAdapter) listfragment
					.getListView().getAdapter();
			listadapter.notifyDataSetChanged();
		}
		LevelGridFragment gridfragment = (LevelGridFragment) pagerAdapter
				.getCachedFragment(1);
		if (gridfragment != null) {
			LevelListAdapter gridadapter = (LevelListAdapter) gridfragment
					.getGridView().getAdapter();
			gridadapter.notifyDataSetChanged();
		}
		// Runs after the refresh, restarting the check that onPause cancelled.
		startSolvedCheck();
	}
}
