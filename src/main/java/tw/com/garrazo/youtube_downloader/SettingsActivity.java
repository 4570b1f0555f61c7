/*
 * Shows the preference screen built from the settings XML and keeps the locale list's summary in
 * step with the chosen entry, setting it once when the screen opens and again each time that key's
 * stored value changes.
 */
package tw.com.garrazo.youtube_downloader;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

public class SettingsActivity extends PreferenceActivity 
implements SharedPreferences.OnSharedPreferenceChangeListener{
	static final boolean DEBUG = false;
	SharedPreferences settings;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        
        settings = getPreferenceScreen().getSharedPreferences();
        // Registering here makes onSharedPreferenceChanged fire for any key these preferences
        // store, and the handler keeps only the locale key.
        settings.registerOnSharedPreferenceChangeListener(this);
        
        //get the ListPreference so I can read what was selected
		final ListPreference localeSetting = (ListPreference) getPreferenceScreen().findPreference(
				"current_local_hot_locale");
		// The summary is the localized description, a space, then the display text of the selected
		// entry rather than its stored value.
		localeSetting.setSummary(getResources().getText(R.string.localMostPopularLocaleDesc).toString()+" "+
				localeSetting.getEntry());
    }
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Changes to any other key are ignored, so their summaries stay as the XML sets them.
		if(key.equals("current_local_hot_locale")){
			final ListPreference localeSetting = (ListPreference) getPreferenceScreen().findPreference(
					"current_local_hot_locale");
			localeSetting.setSummary(getResources().getText(R.string.localMostPopularLocaleDesc).toString()+" "+
					localeSetting.getEntry());
		}
	}
	
	
}
