package kr.teltevex.speed;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings: unit, calibration, sound effects and hints, in the default shared preferences.
 */
public class PrefActivity extends PreferenceActivity {

	/**
	 * addPreferencesFromResource is deprecated along with PreferenceActivity; the warning is
	 * silenced for this call.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Values land in the default shared preferences, where the other screens read them by key.
		addPreferencesFromResource(R.xml.preferences);
	}
}
