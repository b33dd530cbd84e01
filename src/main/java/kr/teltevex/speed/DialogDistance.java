/*
 * Lets the user edit the measuring distance. onCreate fills the field from "speeddistance" and
 * labels the unit from "distanceunit", and both buttons report to onClick. OK checks the value,
 * saves it and closes; Cancel closes without saving.
 */
package kr.teltevex.speed;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Edits the measuring distance, stored as "speeddistance" in the current unit.
 */
public class DialogDistance extends AppCompatActivity implements View.OnClickListener {

	private SharedPreferences prefs;
	private EditText distanceText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_distance);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		distanceText = (EditText) findViewById(R.id.distance_value);
		distanceText.setText(prefs.getString("speeddistance", "10.0"));
		TextView unitText = (TextView) findViewById(R.id.distance_unit);
		// Only "1" selects feet. Any other value, including the default "0", shows metres.
		unitText.setText(prefs.getString("distanceunit", "0").equals("1") ? R.string.unit_feet : R.string.unit_meter);

		findViewById(R.id.distance_ok).setOnClickListener(this);
		findViewById(R.id.distance_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.distance_ok) {
			float distance;
			try {
				distance = Float.parseFloat(distanceText.getText().toString());
			} catch (NumberFormatException e) {
				// A parse failure becomes 0, so text that is not a number takes the same error
				// path as zero.
				distance = 0;
			}
			// An empty field or a value that is not a positive number keeps the dialog open.
			if (!(distance > 0)) {
				Toast.makeText(this, R.string.distance_error, Toast.LENGTH_SHORT).show();
				return;
			}
			// Float.toString writes the stored text, so an entry of "25" is saved as "25.0".
			prefs.edit().putString("speeddistance", "" + distance).apply();
		}
		finish();
	}
}
