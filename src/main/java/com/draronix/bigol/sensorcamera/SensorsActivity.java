/*
 * Screen where the timer and trigger options are chosen: onCreate finds the seven spinners and the
 * toggle, then LoadSettings selects each one from the comma-separated record in
 * sensorsettings.dat. Back makes SaveSettings rebuild the whole record from the widgets and then
 * opens CameraActivity. Load and save must agree on field order, since the record is read by index
 * and the camera screen reads the same file.
 */
package com.draronix.bigol.sensorcamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.draronix.bigol.SensorCameraPro.R;

/**
 * Timer and trigger screen. It loads sensorsettings.dat when created and writes it back only when
 * Back is pressed.
 */
public class SensorsActivity extends Activity {

	// UI Objects
	private Spinner spinnerSelfTimer;
	private Spinner spinnerTimeInterval;
	private Spinner spinnerDuration;
	private Spinner spinnerLightTrigger;
	private Spinner spinnerSoundTrigger;
	private Spinner spinnerAngleTrigger;
	private Spinner spinnerBaseOrientation;
	private ToggleButton toggleButtonOffCamera;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sensors);

		spinnerSelfTimer = (Spinner) findViewById(R.id.spinnerSelfTimer);
		spinnerTimeInterval = (Spinner) findViewById(R.id.spinnerTimeInterval);
		spinnerDuration = (Spinner) findViewById(R.id.spinnerDuration);
		spinnerLightTrigger = (Spinner) findViewById(R.id.spinnerLightTrigger);
		spinnerSoundTrigger = (Spinner) findViewById(R.id.spinnerSoundTrigger);
		spinnerAngleTrigger = (Spinner) findViewById(R.id.spinnerAngleTrigger);
		spinnerBaseOrientation = (Spinner) findViewById(R.id.spinnerBaseOrientation);
		toggleButtonOffCamera = (ToggleButton) findViewById(R.id.toggleButtonOffCamera);

		// Runs only after every findViewById above, since LoadSettings writes straight into these
		// fields.
		LoadSettings();
	}

	@Override
	public boolean onKeyDown(int pKeyCode, KeyEvent pEvent) {
		// Saves, then returns to CameraActivity. Returning true skips the default Back handling.
		if (pKeyCode == KeyEvent.KEYCODE_BACK) {
			SaveSettings();
			// SaveSettings has already run, so the new camera screen starts with the new record;
			// finish() closes this screen so it is not left behind it.
			final Intent cameraIntent = new Intent(SensorsActivity.this, CameraActivity.class);
			startActivity(cameraIntent);
			finish();
			return true;
		}
		return super.onKeyDown(pKeyCode, pEvent);
	}

	// Load settings from file, set values on UI form
	private void LoadSettings() {
		UserData userData = new UserData();
		// Field 0 is the "SENSOR" marker. Fields 1 to 6 hold the entry text, "Off" or a number.
		String[] strSettings = userData.ReadSettings(this, "sensorsettings.dat").split(",");
		// The record must hold at least nine fields; fields 1 to 6 go through selectEntry, so a
		// stored value missing from a spinner's entries selects entry 0.
		selectEntry(spinnerSelfTimer, strSettings[1]);
		selectEntry(spinnerTimeInterval, strSettings[2]);
		selectEntry(spinnerDuration, strSettings[3]);
		selectEntry(spinnerLightTrigger, strSettings[4]);
		selectEntry(spinnerSoundTrigger, strSettings[5]);
		selectEntry(spinnerAngleTrigger, strSettings[6]);
		// Field 7 is a position, not entry text, so it is parsed as an integer and must be within
		// the spinner's range.
		spinnerBaseOrientation.setSelection(Integer.parseInt(strSettings[7]));
		// Only the exact text "1" checks the toggle; "0" or anything else leaves it off, matching
		// the 1 or 0 SaveSettings writes.
		toggleButtonOffCamera.setChecked(strSettings[8].contentEquals("1"));
	}

	// Selects the entry equal to the value, or position 0 when none is
	private void selectEntry(Spinner spinner, String value) {
		int position = 0;
		// The loop scans every entry without stopping, so if two entries have the same text the
		// last one wins.
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).toString().contentEquals(value))
				position = i;
		}
		spinner.setSelection(position);
	}

	// Save settings to file
	private void SaveSettings() {
		// Fields are appended in the order LoadSettings reads them: the marker, six entry texts,
		// the orientation position and the toggle flag, giving 23 fields in all with the spare
		// zeros and END.
		String strSettings = "SENSOR";
		strSettings = strSettings + "," + spinnerSelfTimer.getSelectedItem();
		strSettings = strSettings + "," + spinnerTimeInterval.getSelectedItem();
		strSettings = strSettings + "," + spinnerDuration.getSelectedItem();
		strSettings = strSettings + "," + spinnerLightTrigger.getSelectedItem();
		strSettings = strSettings + "," + spinnerSoundTrigger.getSelectedItem();
		strSettings = strSettings + "," + spinnerAngleTrigger.getSelectedItem();
		// Base orientation is stored as its position, 1 for landscape
		strSettings = strSettings + "," + spinnerBaseOrientation.getSelectedItemPosition();
		strSettings = strSettings + "," + (toggleButtonOffCamera.isChecked() ? 1 : 0);
		// Spare fields, then the end marker
		strSettings = strSettings + ",0,0,0,0,0,0,0,0,0,0,0,0,0,END";

		UserData userData = new UserData();
		userData.WriteSettings(this, "sensorsettings.dat", strSettings);
	}
}
