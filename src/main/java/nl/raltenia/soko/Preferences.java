/*
 * Shows the preference screen from R.xml.preferences and keeps the summaries of the
 * "optimize_method" and "encoding" lists showing their current choice. Each list's summary is set
 * once at creation and again through a change listener that accepts every new value.
 */
package nl.raltenia.soko;

import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

/**
 * Activity for managing application preferences.
 */
public class Preferences extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The light theme is set for old platforms before super.onCreate, so it applies to the
		// screen.
		int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
		if (sdkVersion < Build.VERSION_CODES.HONEYCOMB) {
			setTheme(android.R.style.Theme_Light);
		}
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		ListPreference optMeth = (ListPreference) findPreference("optimize_method");
		if (optMeth != null) {
			// The summary shows the entry's label, not the stored value.
			optMeth.setSummary(optMeth.getEntry());

			optMeth.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					ListPreference listPref = (ListPreference) preference;
					// The new value is mapped back to its entry label, so the summary shows the
					// same text as the list row.
					int index = listPref.findIndexOfValue((String) newValue);

					CharSequence[] entries = listPref.getEntries();
					// Update summary
					listPref.setSummary(entries[index]);
					return true;
				}

			});
		}

		ListPreference encoding = (ListPreference) findPreference("encoding");
		if (encoding != null) {
			// For encoding, the summary shows the raw stored value rather than an entry label.
			encoding.setSummary(encoding.getValue());

			encoding.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					ListPreference listPref = (ListPreference) preference;
					listPref.setSummary((CharSequence) newValue);
					return true;
				}

			});
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home simply closes the screen; preference changes are handled by the preference
			// framework as they happen.
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
}
