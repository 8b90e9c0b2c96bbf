/*
 * Shows one level collection as both a list and a grid inside a ViewSwitcher, and a horizontal
 * fling flips between them. The shown view's index is saved in onPause and restored in onCreate.
 * Tapping a level in either view opens Play with the collection extras and the position as
 * "level_nr". On each resume both adapters refresh, and for an editable collection a
 * LevelSolvedChecker runs on a new thread. Its messages reach SolvedHandler, which marks the
 * matching rows solved; onPause cancels the checker.
 */
package nl.raltenia.soko;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.lang.ref.WeakReference;

import nl.raltenia.soko.direction.LevelCollection;

public class ChooseLevel extends ListActivity implements AdapterView.OnItemClickListener {

	private LevelCollection levelSet;
	/**
	 * Created with the activity so the checker can post to the UI thread.
	 */
	private SolvedHandler solvedHandler = new SolvedHandler(this);
	private LevelSolvedChecker solvedChecker = null;
	private ViewSwitcher viewSwitcher;
	protected SwipeListener gestureListener; 
	
	/**
	 * Attached to both the list and the grid so either one can be swiped.
	 */
	class SwipeListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
		GestureDetector detector;
		Context context;

		public SwipeListener(Context _context) {
			this(_context, null);
		}

		/**
		 * With no detector given, a new one is built that reports gestures back to this listener.
		 */
		public SwipeListener(Context _context, GestureDetector _detector) {
	    	if (_detector == null) {
	    		_detector = new GestureDetector(_context, this);
	    	}
	    	detector = _detector;
	    	context = _context;
	    }

	    @Override 
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	    	boolean result = false;
	    	// Only flings faster across than up or down count, leaving vertical flings to scroll
	    	// the list. Example: velocityX -2000 and velocityY 300 with e1 right of e2 shows the
	    	// next view sliding in from the right.
	    	if(Math.abs(velocityY) < Math.abs(velocityX)) {
	    		if(e1.getRawX() > e2.getRawX()) {
	    			viewSwitcher.setInAnimation(context, R.anim.slide_in_right);
	        		viewSwitcher.setOutAnimation(context, R.anim.slide_out_left);
	        		viewSwitcher.showNext();
	    		} else {
	    			viewSwitcher.setInAnimation(context, android.R.anim.slide_in_left);
	        		viewSwitcher.setOutAnimation(context, android.R.anim.slide_out_right);
	        		viewSwitcher.showPrevious();
	    		}
	    		result = true;
	    	}
	    	return result;
	    }
		
		public boolean onTouch(View v, MotionEvent event) {
			// The detector's result becomes the touch result, so only a horizontal fling consumes
			// the event.
			return this.detector.onTouchEvent(event);
		}
	}
	
	/**
	 * Holds the activity weakly so a late message from the checker does not keep a closed activity
	 * alive.
	 */
	private static class SolvedHandler extends Handler {
		private WeakReference<ChooseLevel> levelRef;
		
		public SolvedHandler(ChooseLevel l) {
			levelRef = new WeakReference<ChooseLevel>(l);
		}
		
		@Override
		public void handleMessage(Message msg) {
			ChooseLevel level = levelRef.get();
			if(level != null) {
				ListView lv = level.getListView();
				// arg1 is treated as the level position; subtracting the first visible position
				// gives the child index. Rows scrolled off screen give null and are skipped.
				View v = lv.getChildAt(msg.arg1 - lv.getFirstVisiblePosition());
				if (v != null){
					TextView solvedView = (TextView) v.findViewById(R.id.solvedtext);
					solvedView.setText(level.getString(R.string.solved_text));
				}
				
				// The same position is marked in the grid, so both views agree whichever one is
				// shown.
				GridView gv = (GridView) level.findViewById(R.id.grid);
				v = gv.getChildAt(msg.arg1 - gv.getFirstVisiblePosition());
				if (v != null){
					TextView solvedView = (TextView) v.findViewById(R.id.solvedtext);
					solvedView.setText(level.getString(R.string.solved_text));
				}
			} 
		}
	}
	
	private void startSolvedCheck() {
		// Only editable collections are checked; each call starts a new thread with its own
		// checker.
		if(levelSet.getEditable()) {
			solvedChecker = new LevelSolvedChecker(this.getApplicationContext(), this.levelSet, this.solvedHandler);
			Thread worker = new Thread(solvedChecker);
			worker.start();
		}	
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chooselevel);
		
		levelSet = ((SokoApplication)getApplication()).getLevelSet(getIntent());
		
		// No collection for this intent means nothing to show, so the activity closes.
		if(levelSet == null) {
    		finish();
    		
    	} else {
	    	viewSwitcher = (ViewSwitcher)findViewById(R.id.pager);
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
			// Defaults to the first child when nothing has been saved yet.
			int currentViewIndex = sharedPref.getInt("chooselevel_viewpager_index", 0);
			viewSwitcher.setDisplayedChild(currentViewIndex);
			gestureListener = new SwipeListener(this);
			
	    	setTitle(String.format(getString(R.string.chooselevel_title_text), levelSet.getTitle()));
	    	
	    	// The list and grid get separate adapters over the same collection, differing only in
	    	// item layout.
	    	setListAdapter(new LevelListAdapter(this, R.layout.chooselevel_item, levelSet));
	    	
	    	ListView listView = getListView();
			listView.setOnTouchListener(gestureListener);
	    	listView.setOnItemClickListener(this);
	    	
	    	GridView gridView = (GridView)findViewById(R.id.grid);
	    	gridView.setAdapter(new LevelListAdapter(this, R.layout.chooselevel_grid_item, levelSet));
	    	gridView.setOnTouchListener(gestureListener);
	    	gridView.setOnItemClickListener(this);
    	}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.levelset_menu, menu);
		return true;
	}
	
	/**
	 * Shared by the list and the grid; position is the level index in the collection.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, Play.class);
		
		SokoApplication.copyLevelSetExtras(getIntent(), intent);
		
		intent.putExtra("level_nr", position);
		startActivity(intent);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = true;
	    switch (item.getItemId()) {
	    case android.R.id.home:
	    	this.finish();
	    	break;
	    case R.id.levelset_info_button:
	    	Intent intent = new Intent(this, AboutLevelSet.class);
	    	SokoApplication.copyLevelSetExtras(getIntent(), intent);
	    	startActivity(intent);
	    	break;
	    default:
	    	success = super.onOptionsItemSelected(item);
	    }
	    return success;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops the background check while the activity is not visible; onResume starts a fresh
		// one.
		if(solvedChecker != null){
			solvedChecker.cancel();
		}
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefEditor = sharedPref.edit();
		prefEditor.putInt("chooselevel_viewpager_index", viewSwitcher.getDisplayedChild());
		prefEditor.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		((LevelListAdapter)getListView().getAdapter()).notifyDataSetChanged();
		((LevelListAdapter)((GridView)findViewById(R.id.grid)).getAdapter()).notifyDataSetChanged();
		startSolvedCheck();
	}
}
