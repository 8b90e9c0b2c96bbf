/*
 * Shows a level set's details in the about layout. The application looks up the set from the
 * starting intent, and when none is found the activity finishes at once. Otherwise the window
 * title and the text show the set's title, author, e-mail and URL.
 */
package nl.raltenia.soko;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import nl.raltenia.soko.direction.LevelCollection;

/**
 * Shows the title, author, e-mail address and URL of a level set.
 */
public class AboutLevelSet extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB) {
			setTheme(android.R.style.Theme_Light);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		LevelCollection levelSet = ((SokoApplication) getApplication()).getLevelSet(getIntent());
		if (levelSet == null) {
			finish();
		} else {
			setTitle(levelSet.getTitle());
			((TextView) findViewById(R.id.about_text)).setText(getString(R.string.about_levelset_text, levelSet.getTitle(),
					text(levelSet.getAuthor()), text(levelSet.getEmail()), text(levelSet.getUrl())));
		}
	}

	/**
	 * A missing field becomes an empty string, so the formatted text leaves that place blank
	 * instead of printing null.
	 */
	private static String text(String value) {
		return value == null ? "" : value;
	}
}
