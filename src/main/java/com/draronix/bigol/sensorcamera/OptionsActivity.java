/*
 * Lets the user edit the camera settings. It reads a comma-separated settings record and a list of
 * picture sizes from files into form controls. When Back is pressed, it writes the controls back
 * as one record and reopens the camera screen. Each setting lives at a fixed index: LoadSettings
 * reads indices 1 to 16 and SaveSettings writes them in the same order after an INIT marker.
 * onCreate must find every view before LoadSettings runs, because that method uses each of them.
 */
package com.draronix.bigol.sensorcamera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.draronix.bigol.SensorCameraPro.R;

import java.io.File;

public class OptionsActivity extends Activity {

	// UI Objects
	private Spinner spinnerReview;
	private Spinner spinnerResolution;
	private EditText editTextSaveDir;
	private SeekBar seekBarJpegQuality;
	private TextView TextViewJpgQuality;
	private ToggleButton ToggleButtonSound;
	private ToggleButton ToggleButtonVibration;
	private Spinner spinnerLcdBrightness;
	private ToggleButton ToggleButtonGrid;
	private ToggleButton ToggleButtonHorizon;
	private Spinner spinnerDivineProp;
	private ToggleButton ToggleButtonHardCamButton;
	private ToggleButton ToggleButtonVolumeP;
	private ToggleButton ToggleButtonVolumeM;
	private Spinner spinnerSensorSensitivity;
	private EditText editTextHorizonBias;
	private Button buttonFacebook;
	private Button buttonTwitter;
	private Button buttonRating;
	private Button buttonExit;

	/**
	 * Not shown on the form; it is read from index 14 and written back unchanged at the same
	 * index, so saving keeps it.
	 */
	private String previewSize;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.options);

		spinnerReview = (Spinner) findViewById(R.id.spinnerReview);
		spinnerResolution = (Spinner) findViewById(R.id.spinnerResolution);
		editTextSaveDir = (EditText) findViewById(R.id.editTextSaveDir);
		seekBarJpegQuality = (SeekBar) findViewById(R.id.seekBarJpegQuality);
		TextViewJpgQuality = (TextView) findViewById(R.id.TextViewJpgQuality);
		// The listener is attached before LoadSettings calls setProgress, so the loaded value also
		// goes through onProgressChanged; the range is 0 to 100 and 0 is turned into 1 on save.
		InitializeImageQualityBar();
		seekBarJpegQuality.setMax(100);
		ToggleButtonSound = (ToggleButton) findViewById(R.id.ToggleButtonSound);
		ToggleButtonVibration = (ToggleButton) findViewById(R.id.ToggleButtonVibration);
		spinnerLcdBrightness = (Spinner) findViewById(R.id.spinnerLcdBrightness);
		ToggleButtonGrid = (ToggleButton) findViewById(R.id.ToggleButtonGrid);
		ToggleButtonHorizon = (ToggleButton) findViewById(R.id.ToggleButtonHorizon);
		spinnerDivineProp = (Spinner) findViewById(R.id.spinnerDivineProp);
		ToggleButtonHardCamButton = (ToggleButton) findViewById(R.id.ToggleButtonHardCamButton);
		ToggleButtonVolumeP = (ToggleButton) findViewById(R.id.ToggleButtonVolumeP);
		ToggleButtonVolumeM = (ToggleButton) findViewById(R.id.ToggleButtonVolumeM);
		spinnerSensorSensitivity = (Spinner) findViewById(R.id.spinnerSensorSensitivity);
		editTextHorizonBias = (EditText) findViewById(R.id.editTextHorizonBias);

		spinnerReview.setOnItemSelectedListener(new ReviewSelectedListener());
		spinnerResolution.setOnItemSelectedListener(new ResolutionSelectedListener());

		buttonFacebook = (Button) findViewById(R.id.buttonFacebook);
		buttonFacebook.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				// Hands the link to whatever app handles ACTION_VIEW; startActivity throws
				// ActivityNotFoundException if no app can open it.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("https://sensorcamera.example/social/facebook")));
			}
		});
		buttonTwitter = (Button) findViewById(R.id.buttonTwitter);
		buttonTwitter.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				// The query string already carries a percent-encoded prefilled message.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("https://twitter.com/intent/tweet?related=SensorCamera&text=I%27m+using+%23SensorCamera+on+my+Android%21+Check+it+out+at+https%3A%2F%2Fmarket.android.com/details?id=com.example.sensorcamera")));
			}
		});
		buttonRating = (Button) findViewById(R.id.buttonRating);
		buttonRating.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("https://market.android.com/details?id=com.example.sensorcamera")));
			}
		});
		buttonExit = (Button) findViewById(R.id.buttonExit);
		buttonExit.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				// Exit the application
				finish();
				// Ends the whole process without calling SaveSettings, so changes made on this
				// screen are dropped.
				System.exit(0);
			}
		});

		LoadSettings();

		// Keeps the soft keyboard closed on entry even though the form has editable text fields.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	@Override
	public boolean onKeyDown(int pKeyCode, KeyEvent pEvent) {
		switch (pKeyCode) {
		// Menu is not consumed here and falls through to the default handling below.
		case KeyEvent.KEYCODE_MENU:
			break;
		case KeyEvent.KEYCODE_BACK:
			// Saving must come before finish so the camera screen started next reads the new
			// record; returning true stops the default Back handling.
			SaveSettings();
			final Intent cameraIntent = new Intent(OptionsActivity.this, CameraActivity.class);
			startActivity(cameraIntent);
			finish();
			return true;
		}

		return super.onKeyDown(pKeyCode, pEvent);
	}

	// Load settings from file, set values on UI form
	private void LoadSettings() {
		// Read settings from file
		UserData userData = new UserData();
		// Fields are split on every comma, so a save directory containing a comma shifts all later
		// indices; a record shorter than 17 fields, or a non-numeric index field, makes parseInt
		// or the array access throw.
		String[] strSettings = userData.ReadSettings(this, "camsettings.dat").split(",");

		spinnerReview.setSelection(Integer.parseInt(strSettings[1]));

		// Get array of resolutions from file
		String[] arrResolutions = null;
		String picSizes = userData.ReadSettings(this, "picsizes.dat");
		int endPos = picSizes.indexOf("END");
		// Skips the first 8 characters and the separator before END; for a tail of
		// "640x480,320x240,END" this yields two entries, and if END is absent indexOf gives -1 and
		// substring throws.
		arrResolutions = picSizes.substring(8, endPos - 1).split(",");
		ArrayAdapter<?> adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item,
				arrResolutions);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerResolution.setAdapter(adapter);

		// Select resolution from settings
		int picSizePos = 0;
		// The last matching entry wins, and if the stored size is not in the list, position 0 is
		// selected.
		for (int msPosRes = 0; msPosRes < arrResolutions.length; msPosRes++) {
			if (arrResolutions[msPosRes].contentEquals(strSettings[2]))
				picSizePos = msPosRes;
		}
		spinnerResolution.setSelection(picSizePos);

		editTextSaveDir.setText(strSettings[3]);
		// Clears any pressed highlight left on the field after setting its text.
		editTextSaveDir.setPressed(false);
		seekBarJpegQuality.setProgress(Integer.parseInt(strSettings[4]));
		// Set directly because onProgressChanged ignores a progress of 0 and the text should match
		// the stored value.
		TextViewJpgQuality.setText("JPEG Quality (" + strSettings[4] + ")");

		// Only the exact text "true" checks a toggle; anything else, including "True", leaves it
		// unchecked.
		ToggleButtonSound.setChecked(strSettings[5].contentEquals("true"));
		ToggleButtonVibration.setChecked(strSettings[6].contentEquals("true"));
		spinnerLcdBrightness.setSelection(Integer.parseInt(strSettings[7]));
		ToggleButtonGrid.setChecked(strSettings[8].contentEquals("true"));
		ToggleButtonHorizon.setChecked(strSettings[9].contentEquals("true"));
		spinnerDivineProp.setSelection(Integer.parseInt(strSettings[10]));
		ToggleButtonHardCamButton.setChecked(strSettings[11].contentEquals("true"));
		ToggleButtonVolumeP.setChecked(strSettings[12].contentEquals("true"));
		ToggleButtonVolumeM.setChecked(strSettings[13].contentEquals("true"));
		previewSize = strSettings[14];
		spinnerSensorSensitivity.setSelection(Integer.parseInt(strSettings[15]));
		editTextHorizonBias.setText(strSettings[16]);
	}

	/**
	 * Creates the directory with any missing parents; a failure is only logged and the path is
	 * still saved.
	 */
	private void CheckPictureDir(String path) {
		File dir = new File(path);
		if (!dir.exists())
			if (!dir.mkdirs())
				Log.e("SensorCamera", "Error creating:" + path);
	}

	// Save settings to file
	private void SaveSettings() {
		// Read settings from UI objects
		String strSettings = "INIT";
		// Review
		long intReview = spinnerReview.getSelectedItemId();
		// Saved as an item id and read back by LoadSettings as a position for setSelection, so the
		// two must agree for the spinner's adapter.
		strSettings = strSettings + "," + intReview;
		// Size
		String strImageSize = spinnerResolution.getSelectedItem().toString();
		// Stored as the item text, which LoadSettings matches by string against picsizes.dat.
		strSettings = strSettings + "," + strImageSize;
		// Save Dir
		String strSaveDir = editTextSaveDir.getText().toString();
		strSettings = strSettings + "," + strSaveDir;
		CheckPictureDir(strSaveDir);
		// JPEG Quality
		int intJpgQuality = seekBarJpegQuality.getProgress();
		// A quality of 0 is saved as 1, matching the "(1)" label shown when the bar is released at
		// 0.
		if (intJpgQuality == 0)
			intJpgQuality = 1;
		strSettings = strSettings + "," + intJpgQuality;
		// Sound
		boolean boolSound = ToggleButtonSound.isChecked();
		strSettings = strSettings + "," + boolSound;
		// Vibration
		boolean boolVibration = ToggleButtonVibration.isChecked();
		strSettings = strSettings + "," + boolVibration;
		// LCD Backlight
		long intBacklight = spinnerLcdBrightness.getSelectedItemId();
		strSettings = strSettings + "," + intBacklight;
		// Screen grid
		boolean boolScreenGrid = ToggleButtonGrid.isChecked();
		strSettings = strSettings + "," + boolScreenGrid;
		// Screen Horizon
		boolean boolScreenHorizon = ToggleButtonHorizon.isChecked();
		strSettings = strSettings + "," + boolScreenHorizon;
		// Divine Proportions
		long intDivProp = spinnerDivineProp.getSelectedItemId();
		strSettings = strSettings + "," + intDivProp;
		// HW Camera Button
		boolean boolCamButton = ToggleButtonHardCamButton.isChecked();
		strSettings = strSettings + "," + boolCamButton;
		// HW Volume Plus Button
		boolean boolVolP = ToggleButtonVolumeP.isChecked();
		strSettings = strSettings + "," + boolVolP;
		// HW Volume Minus Button
		boolean boolVolM = ToggleButtonVolumeM.isChecked();
		strSettings = strSettings + "," + boolVolM;
		// Preview Size
		strSettings = strSettings + "," + previewSize;
		// Sensor Sensitivity
		strSettings = strSettings + "," + spinnerSensorSensitivity.getSelectedItemId();
		// Horizon Bias
		int intHorizonBias = 0;
		try {
			// Empty or non-numeric text saves 0, so "abc" becomes 0 while "-5" is kept as -5.
			intHorizonBias = Integer.parseInt(editTextHorizonBias.getText().toString());
		} catch (Exception e) {

		}
		// After the bias at index 16, eleven "0" fields fill indices 17 to 27 and END sits at
		// index 28.
		strSettings = strSettings + "," + intHorizonBias;
		// Signal end of settings
		strSettings = strSettings + ",0,0,0,0,0,0,0,0,0,0,0,END";

		// Write settings to file
		UserData userData = new UserData();
		// Replaces camsettings.dat with the whole record built above.
		userData.WriteSettings(this, "camsettings.dat", strSettings);
	}

	// Show a quality of 1 when the image quality bar is set to 0
	private void InitializeImageQualityBar() {
		SeekBar.OnSeekBarChangeListener mSeekBarChange = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Called on release; if the bar stops at 0, the label shows 1 instead, since 0 is
				// not saved.
				int progress = seekBar.getProgress();

				// Image quality can not be 0
				if (progress == 0)
					TextViewJpgQuality.setText("JPEG Quality (1)");

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// While dragging, a progress of 0 leaves the old label, so moving from 5 to 0
				// shows "(5)" until release.
				if (progress > 0)
					TextViewJpgQuality.setText("JPEG Quality (" + progress + ")");
			}
		};
		seekBarJpegQuality.setOnSeekBarChangeListener(mSeekBarChange);
	}

	/**
	 * Both selection listeners do nothing; SaveSettings reads the spinners' selections directly
	 * when Back is pressed.
	 */
	public class ReviewSelectedListener implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		}

		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}

	public class ResolutionSelectedListener implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		}

		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}
}
