/*
 * Shows the app's name and version: platforms older than Honeycomb get a light theme, then the
 * about layout's text is filled from a format string with the app name and the package's version
 * name.
 */
package nl.raltenia.soko;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the application's name and version.
 */
public class About extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate and setContentView, or the views are
		// inflated without it; Build.VERSION.SDK is a string, so it is parsed to compare it with
		// the API level.
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB) {
			setTheme(android.R.style.Theme_Light);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		String version;
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
		((TextView) findViewById(R.id.about_text)).setText(getString(R.string.about_text, getString(R.string.app_name), version));
	}
}
