/*
 * Runs the tutorial level set inside the help layout by reusing the Play activity, with the
 * options menu turned off and a close button and the home button both finishing the activity.
 * Moves in the help screen trigger nothing after their animation, and field changes are ignored.
 */
package nl.raltenia.soko;

import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * Contains the help activity
 */
public class Help extends Play {

	/* (non-javadoc).
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The tutorial set goes into the intent extras before super.initialize is called further
		// down.
		getIntent().putExtra("levelset_resourceid", R.raw.tutorial);
		getIntent().putExtra("levelset_name", "tutorial");
        // Below Honeycomb the light theme is applied, and it is set before setContentView so the
        // layout inflates with it.
        if(Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB) {
        	setTheme(android.R.style.Theme_Light);
        }
        
		setContentView(R.layout.help);
		super.initialize(savedInstanceState, false);
		
		// FieldView runs afterMoveAction when a move's animation ends, so a no-op here makes help
		// moves trigger nothing afterwards.
		afterMoveAction = new Runnable() {

			@Override
			public void run() {
				
			}
			
		};
		
		//set handler for closing the help
		findViewById(R.id.closehelp).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Help.this.finish();
			}
		});
	}
	
	/* (non-javadoc).
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	/* (non-javadoc).
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}

	/* (non-javadoc).
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        // The action bar home button closes help, just like the close button.
	        case android.R.id.home:
	        	finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	/* (non-javadoc).
	 * @see nl.raltenia.soko.Play#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			return super.handleBackKey(keyCode, event, false);
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/* (non-javadoc).
	 * @see nl.raltenia.soko.Play#onFieldChanged()
	 */
	@Override
	public void onFieldChanged() {
		//intentionally empty in the help screen
	}

}
