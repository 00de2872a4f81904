/*
 * Runs a camera screen that shows a live preview and takes pictures from several sources: the
 * on-screen shutter, hardware keys, a self timer, an intervalometer worker thread, and light,
 * sound-level and tilt-angle triggers. onCreate picks a layout, wires the buttons and adds the
 * CameraSetup preview view. After an 800 ms delay it starts focus, brightness and overlays, reads
 * the trigger settings from sensorsettings.dat and starts the sensors. Every capture path goes
 * through the isCameraFinish gate: it closes when a capture starts and reopens only after the JPEG
 * is written and the review delay has passed. onPause stops all sensors and releases the camera,
 * and onResume resets the mode toggles and starts the sensors again.
 */
package com.draronix.bigol.sensorcamera;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.draronix.bigol.SensorCameraPro.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;

/**
 * Everything runs on the main thread except two workers: the intervalometer loop and the
 * microphone reader. They share state with the main thread through the volatile flags and through
 * posted messages or runnables.
 */
public class CameraActivity extends Activity { 
	
	/**
	 * Dialog id that the About menu item passes to showDialog, and that onCreateDialog switches
	 * on.
	 */
	private static final int ABOUT_DIALOG = 0;
	
	// camera
	CameraSetup cameraSetup; // with camera
	/**
	 * True when a new capture or tap-to-focus may start. Each capture path sets it false before
	 * calling OnImageCapture. It becomes true again in the delayed review runnable of
	 * jpegCallback, or at once if takePicture throws.
	 */
	boolean isCameraFinish = true;
	/**
	 * Set by StartAutoFocus and cleared only when the focus or volume-down key is released, so
	 * holding the key focuses once rather than on every key repeat.
	 */
	boolean isCameraFocused = false; // prevent multiple initializations
	/**
	 * Set while a tap-started autoFocus is running and cleared by focusCallback or by the failure
	 * path. A second tap during focusing is ignored.
	 */
	boolean isCameraFocusing = false;
	private FrameLayout previewFrame;
	
	// screen
	private ImageView imageViewHorizon;
	private ImageView imageViewGrid;
	private ImageView imageViewGuides;
	private ImageView centerFocus; // on touch focus
	private ImageView imageViewBlank; // dark screen overlay
	private ImageButton buttonRotateGuide;
	   
	// audio sensing
	private volatile int BUFFSIZE = 0;
	/**
	 * Microphone capture format: 44100 Hz, mono, 16-bit PCM samples read into a short array.
	 */
	private static final int FREQUENCY = 44100;
	private static final int CHANNEL = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	AudioRecord mRecordInstance = null;
	/**
	 * Loop condition of the microphone worker thread. stopAllSensors clears it, so the thread
	 * leaves its loop after the pass it is in.
	 */
	private volatile boolean isMicRunning = false;
	/**
	 * True while the intervalometer loop runs; it is read on both threads. A shutter press clears
	 * it to stop the series, and the loop clears it on its final pass. While it is set, the
	 * shutter button is not turned green.
	 */
	private volatile boolean isIntervalometer = false;
	private TextView textViewAudioSense;
	
	// light sensing
	private Sensor lightSensor;
	private TextView textViewLightSense;
	private SensorManager sensorManagerMain;
	private SensorEventListener sensorRotationlistener;
	private SensorEventListener sensorLightlistener;
	private Sensor rotationSensor;
	/**
	 * Holds the values array from the most recent light sensor event.
	 */
	private float[] lightQuantity;
	
	// control
	private Button buttonClick;
	private Button buttonFlash;
	private Button buttonSensors;
	private Button buttonTimer;
	private Button buttonDispScreen;
	/**
	 * Flash mode index: 0 off, 1 on, 2 auto. Each flash button press moves it one step, wrapping
	 * from 2 back to 0.
	 */
	private int flashToggle = 0;
	/**
	 * Sensor trigger mode: 0 off, 1 one shot (drops back to 0 after the first sensor picture), 2
	 * continuous.
	 */
	private int sensorToggle = 0;
	/**
	 * Shutter mode: 0 instant, 1 self timer, 2 intervalometer.
	 */
	private int timerToggle = 0;
	/**
	 * Screen auto-off button state: 0 screen stays on, 1 turn-off countdown armed or screen
	 * already off.
	 */
	private int screenDispToggle = 0;
	/**
	 * Index 0 to 3 of the golden spiral orientation shown by the rotate guide button. It is not
	 * reset when the guide changes.
	 */
	private int rotateToggle = 0;
	/**
	 * Number 1 to 5 of the composition guide now shown, or 0 for none. The left and right arrows
	 * step from it.
	 */
	private int divineGuidesToggle = 0;
	
	// auto off screen 
	private Handler screenDisplayHandler = new Handler();
	/**
	 * Posted 5 s after the screen button is pressed to blank the screen. A second press removes
	 * it.
	 */
	private Runnable scrnOffRunnable;
	/**
	 * True from the first screen-button press until the second. BACK checks it to decide whether
	 * to restore the screen or leave the app.
	 */
	private boolean isScreenTurningOff = false;
	/**
	 * Set when the blanking runnable has run. It makes isBlankScreenSet true, so most touches are
	 * ignored until BACK clears it.
	 */
	private boolean screenOffButtonOff = false;
	/**
	 * Ringer volume and mode saved by setRingerOff and written back by setRingerOn.
	 */
	private int ringerVolume = 0;
	private int ringerMode = AudioManager.RINGER_MODE_NORMAL;
    /**
     * From settings field 8 ("1" means on). When set, AutoTurnOffCamera closes the app after an
     * intervalometer series ends.
     */
    private boolean isCameraOffReady = false;
    
    // misc
    Vibrator hapticShutter;
    /**
     * Computed in onOrientationChanged and written into the camera parameters by OnImageCapture
     * just before each shot.
     */
    private int imageRotation; // Image orientation (0, 90, 180 or 270 degrees)
	private boolean isTabletMode = false; // flip arguments in onOrientationChanged()
	
	// auto trigger demon
	private int aidSelfTimer;
	/**
	 * Tilt angle in degrees that fires a shot, or -1 when off. Because -1 means off, 0 is a valid
	 * angle.
	 */
	private int aidAngleTrigger;
	/**
	 * Sound level in dB (on the scale computed in startAudioSensor) that fires a shot, or 0 when
	 * off. Light threshold in lux works the same way.
	 */
	private int aidSoundTrigger;
	private int aidLightTrigger;
	/**
	 * Intervalometer spacing in seconds and series length in minutes, each 0 when off.
	 */
	private int aidTimeInterval;
	private int aidDuration;
	/**
	 * 1 selects the landscape angle-trigger formulas; any other value selects portrait.
	 */
	private int aidBaseOrientation;
	
	private OrientationListener OrientationListen;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	// Screen size decides the layout
        WindowManager winManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = winManager.getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		if(display.getWidth() > display.getHeight()){
			width = display.getHeight();
			height = display.getWidth();
		}
		int density = getResources().getDisplayMetrics().densityDpi;

        super.onCreate(savedInstanceState);
        // Tablet layouts need a display larger than 480x800 on both axes and a density of at most
        // 170 dpi. For example, 600x1024 at 160 dpi gets main_tab_600x1024, and 800x1280 at 160
        // dpi gets main_tab.
        if (width > 480 && height > 800 && density <= 170){
        	if (width <= 600 && height <= 1024)
        		setContentView(R.layout.main_tab_600x1024);
        	else
        		setContentView(R.layout.main_tab);
        	isTabletMode = true;
        }
        else{
        	// Phone layouts, tested from the largest size down so the first match wins. For
        	// example, 540x960 gets the 720-wide HD layout, and 480x800 falls through to main.
        	if (width >= 800 && height >= 1280){
                setContentView(R.layout.main_hd1280x800);
        	}
        	else if (width >= 720 && height >= 1280){ // Droid ultra = 720x1280, LG Optimus 3D = 540x960
                setContentView(R.layout.main_hd1280x720); 
        	}
        	else if (width >= 540 && height >= 960){ // Droid ultra = 720x1280, LG Optimus 3D = 540x960
                setContentView(R.layout.main_hd1280x720); 
        	}
        	else if (width == 480 && height == 640) { // Sony Ericsson Xperia Play
        		setContentView(R.layout.main_640x480);
        	}
        	else
            	setContentView(R.layout.main);
        	
        	isTabletMode = false;
        }
		
		// Android 3.x is treated as a tablet
		String[] Vers = Build.VERSION.RELEASE.split("\\.");
		// Only the major number of the release string is checked, so any 3.x release turns on
		// tablet orientation math whatever the screen size.
		if (Vers[0].contentEquals("3"))
			isTabletMode = true;

        // set OSD and buttons
        setSensorTextViews();
        setFlashButton();
        setSensorButton();
        setTimerButton();
        setScreenDispButton();
        
        // set camera
        cameraSetup = new CameraSetup(this); 
        previewFrame = (FrameLayout) findViewById(R.id.previewFrame);
        previewFrame.addView(cameraSetup);
        
        // set on touch focus
        centerFocus = (ImageView) findViewById(R.id.imageViewCenterFocus);

        // click button it's either: start timer, start sensors or take picture instantly
        buttonClick = (Button) findViewById(R.id.buttonClick);
        // The on-screen shutter runs TakePictureNow unless the screen is blanked.
        buttonClick.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if(!isBlankScreenSet()){
			        TakePictureNow();
				}
			}
        });
        
        // touch preview to auto focus
        previewFrame.setOnClickListener(new OnClickListener() {
        	// Tap-to-focus starts only when no capture is under way and no tap focus is already
        	// running. Clearing the color filter resets the indicator, and focusCallback then
        	// colors it green or red.
        	public void onClick(View view) {
    	        if(!isBlankScreenSet()){
	        		if (isCameraFinish && !isCameraFocusing){
	        			isCameraFocusing = true;
	        			centerFocus.clearColorFilter();
	        	        try {
	        	        	cameraSetup.camera.autoFocus(focusCallback);
	        	        } catch (Exception emAutoFocus) {
	        	        	// A failed autoFocus releases the camera and leaves cameraSetup.camera
	        	        	// null. Touch focus opens again for the next tap.
	        	        	if (cameraSetup.camera != null)
	        	        		cameraSetup.camera.release();
	        	        	cameraSetup.camera = null;
	        	        	isCameraFocusing = false;
	        	        }
	        		}
    	        }
        	}
        });
        
        // Listen for rotate button touch
        buttonRotateGuide = (ImageButton) findViewById(R.id.buttonRotateGuide);
        // The rotate guide button stays hidden until a spiral guide is chosen in
        // setDivineProportions.
        buttonRotateGuide.setBackgroundColor(Color.TRANSPARENT);
        
        // rotate horizon and set overlay divine guides
        imageViewHorizon = (ImageView) findViewById(R.id.imageViewHorizon);
        imageViewGrid = (ImageView) findViewById(R.id.imageViewGrid);
        imageViewGuides = (ImageView) findViewById(R.id.imageViewGuides);
        imageViewBlank = (ImageView) findViewById(R.id.imageViewBlank);
        
        // touch screen focus and rotate horizon
        OrientationListen = new OrientationListener(this);
		
		// minor screen delay set up autofocus and screen brightness
		Handler myHandler = new Handler();		
		// onResume runs right after onCreate while the aid fields are still 0, so light and sound
		// sensing are first started here, after loadSensorSettings. The vibrator is fetched only
		// when vibration is on, and every later vibrate call checks the same flag.
		myHandler.postDelayed(new Runnable () {
			public void run() { 
				try {
					StartAutoFocus();
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
				setBrightness(0);
				setScreenOSD();
				setLeftRightArrows();
				if (cameraSetup.isVibrateOn)
					hapticShutter = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		        // The orientation listener stays off at start-up if the screen is blanked.
		        if (!isBlankScreenSet())
					OrientationListen.enable();
				loadSensorSettings();
				InitializeSensors();
			}
		}, 800);
    }
	
	// hardware key
	@Override
	public boolean onKeyDown(int pKeyCode, KeyEvent pEvent) {
		
		// The returned value tells Android whether the key was handled. Keys handled here without
		// calling super return true and are consumed.
		boolean toggle = true;
		
		// menu
		if(pKeyCode == KeyEvent.KEYCODE_MENU){
			// While the screen is blanked, MENU is consumed without opening the menu.
			if(!isBlankScreenSet())
				toggle = super.onKeyDown(pKeyCode, pEvent);
		}
	    
		// back
		else if (pKeyCode == KeyEvent.KEYCODE_BACK){			
			// First BACK while the auto-off countdown is armed or the screen is off: setBrightness
			// brings back the configured level, or 0.3 when none is configured. Clearing
			// screenOffButtonOff lets the simulated click pass isBlankScreenSet. Because
			// screenDispToggle is 1, that click returns it to 0 and cancels the pending runnable.
			if(isScreenTurningOff){
				setBrightness((float) 0.3);
				screenOffButtonOff = false;
				buttonDispScreen.performClick();
			}else{
				// With the brightness setting at 1 (blank), BACK opens the options screen and
				// releases the camera first.
				if(isBlankScreenSet()){
					Intent myIntent = new Intent(CameraActivity.this, OptionsActivity.class);
					CameraActivity.this.startActivity(myIntent);
					if (cameraSetup.camera != null){
						cameraSetup.camera.stopPreview();
						cameraSetup.camera.release();
						cameraSetup.camera = null;
					}
					this.finish();
				}
				// Otherwise BACK ends the activity and also exits the whole process.
				this.finish();
				System.exit(0);
				toggle = super.onKeyDown(pKeyCode, pEvent);
			}
		}
		
		
		// focus and shutter
		else if (pKeyCode == KeyEvent.KEYCODE_FOCUS) {		
			// Hardware keys act only when their option in CameraSetup is on. Camera and volume-up
			// take a picture, while focus and volume-down start autofocus. Volume keys that are
			// not bound fall through to normal volume handling.
			if (cameraSetup.isDCameraButtonOn){
				StartAutoFocus();
			}
	    }else if (pKeyCode == KeyEvent.KEYCODE_CAMERA) {		
			if (cameraSetup.isDCameraButtonOn){
				TakePictureNow();
			}
	    }else if (pKeyCode == KeyEvent.KEYCODE_VOLUME_UP) {		
			if (cameraSetup.isDVolPButtonOn){
				TakePictureNow();
			} else{
				toggle = super.onKeyDown(pKeyCode, pEvent);
			}
	    }else if (pKeyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {		
			if (cameraSetup.isDVolMButtonOn){
				StartAutoFocus();
			} else{
				toggle = super.onKeyDown(pKeyCode, pEvent);
			}
	    }else if (pKeyCode == KeyEvent.KEYCODE_POWER) {		
			// POWER also ends the activity and the process.
			finish();
			System.exit(0);
			toggle = super.onKeyDown(pKeyCode, pEvent);
	    }
		return toggle;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean toggle = true;
		
		// Releasing a focus or volume-down key clears isCameraFocused so the next press focuses
		// again, and it resets the indicator color. Camera and bound volume-up key releases are
		// consumed.
		if((keyCode == KeyEvent.KEYCODE_FOCUS || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && (cameraSetup.isDCameraButtonOn || cameraSetup.isDVolMButtonOn)){
			isCameraFocused = false;
			centerFocus.clearColorFilter();
		}else if(keyCode == KeyEvent.KEYCODE_CAMERA){
			// do nothing
		}else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP && cameraSetup.isDVolPButtonOn){
			// do nothing
		}else{
			toggle = super.onKeyUp(keyCode, event);
		}
		return toggle;
	}

	// Menu area
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
	
	// Menu item clicked
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // The sensors, options and help items open another activity, release the camera and finish
	    // this one, so the camera is free for the next screen.
	    switch (item.getItemId()) {
	    case R.id.sensorsmenu:
	    	 Intent myIntent1 = new Intent(CameraActivity.this, SensorsActivity.class);
	         CameraActivity.this.startActivity(myIntent1);
	         closeCamera();
 			 finish();	
	         return true;
	    case R.id.optionsmenu:
	    	 Intent myIntent2 = new Intent(CameraActivity.this, OptionsActivity.class);
	         CameraActivity.this.startActivity(myIntent2);
	         closeCamera();
 			 finish();
	         return true;
	     case R.id.imagesmenu:
	    	showGalleryActivity();
	        return true;
	    case R.id.guidemenu:
	    	Intent myIntent4 = new Intent(CameraActivity.this, HelpActivity.class);
	        CameraActivity.this.startActivity(myIntent4);
	        closeCamera();
			finish();
	        return true;
	    case R.id.aboutmenu:
	        showDialog(ABOUT_DIALOG);
	        return false;
	    default:
	    	Toast.makeText(this, "Default", Toast.LENGTH_SHORT).show();
	        return false;
	    }
	}
		
	// Custom dialog boxes
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case ABOUT_DIALOG:
			// Shows the about layout with the versionName from the package manager, formatted
			// through Html.fromHtml.
			dialog = new Dialog(CameraActivity.this); // id 0
			dialog.setContentView(R.layout.about);
			dialog.setTitle("Application Info");
			TextView textViewVer = (TextView) dialog.findViewById(R.id.textViewVer);
			PackageInfo pInfo = null;
			try {
				pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
			String appInfo = "<b>Sensor Camera</b><br>Pro v" + pInfo.versionName;
			textViewVer.setText(Html.fromHtml(appInfo));
			break;
		default:
			dialog = null;
		}
		return dialog;
	}
	
	// Destroy activity
	@Override
	protected void onDestroy() {
		// Releases the camera if it is still held; onPause normally has already done this.
		super.onDestroy();
		// Release camera
		if (cameraSetup.camera != null){
			cameraSetup.camera.stopPreview();
			cameraSetup.camera.release();
			cameraSetup.camera = null;
		}
	}
	
	// Camera and screen pause
    @Override
    protected void onPause() {
    	super.onPause();
    	// Sensors are stopped before the camera is released. The camera field is then null until
    	// something sets it again.
    	stopAllSensors();
    	if (cameraSetup.camera != null){
    		cameraSetup.camera.stopPreview();
    		cameraSetup.camera.release();
    		cameraSetup.camera = null;
    	}	
    }
    
    @Override
    protected void onStart() {
       super.onStart();
    }
    
    // Screen resume
    @Override
    protected void onResume() {
    	// startPreview runs only if cameraSetup still holds a camera. All four modes and their
    	// button drawables go back to off on every resume, and the sensors are registered again.
    	if (cameraSetup.camera != null){
    		cameraSetup.camera.startPreview();
    	}
		flashToggle = 0;
        sensorToggle = 0;
        timerToggle = 0;
		screenDispToggle = 0;
		buttonFlash.setBackgroundResource(R.drawable.flashbutton);
        buttonSensors.setBackgroundResource(R.drawable.sensorbutton);
        buttonTimer.setBackgroundResource(R.drawable.timerbutton);
        buttonDispScreen.setBackgroundResource(R.drawable.screendispbutton);
		InitializeSensors();
		OrientationListen.enable();
		super.onResume();
    }
    
    @Override
    protected void onStop() {
       super.onStop();
    }
    
    // Auto focus event
    private void StartAutoFocus(){
		// Starts autofocus only when no capture is in progress, a camera exists and this key press
		// has not already focused. The result arrives in focusCallback.
		if (isCameraFinish && !isCameraFocused && cameraSetup.camera != null){
   			isCameraFocused = true;
			cameraSetup.camera.autoFocus(focusCallback);
		}
	}
    
    // Auto screen rotation
    private class OrientationListener extends OrientationEventListener {
		/**
		 * Receives device orientation in degrees and drives the horizon indicator, the saved JPEG
		 * rotation and the angle trigger.
		 */
		public OrientationListener(Context context){
			super(context);
		}
		 
		/**
		 * Phone: rotation = 270 - orientation and imageRotation = ((orientation + 135) / 90 * 90)
		 * % 360. For example, orientation 100 gives rotation 170 and imageRotation 180 (235 / 90 =
		 * 2, times 90). Tablet: rotation = -orientation and imageRotation = ((orientation + 45) /
		 * 90 * 90) % 360, so orientation 100 gives 90.
		 */
		@Override
		public void onOrientationChanged(int orientation) {
	       int rotation;
	       
	       if (isTabletMode){
	    	   rotation = orientation * -1;
	    	   imageRotation = ((orientation + 45) / 90 * 90) % 360;
	       }else{
	    	   rotation = (orientation * -1) + 270;
	    	   imageRotation = ((orientation + 135) / 90 * 90) % 360;
	       }
	       
	       // baby horizon bias
	       rotation = rotation + cameraSetup.horizonBias;
	       
		   // rotate the horizon indicator
		   if (cameraSetup.isHorizonOn){
			   // A RotateAnimation whose start and end angles are equal and that repeats forever
			   // holds the indicator at that angle, pivoting on its centre. The indicator turns
			   // green only when rotation (bias included) is an exact multiple of 90 between -360
			   // and 360.
			   RotateAnimation anim = new RotateAnimation(rotation, rotation, imageViewHorizon.getMeasuredWidth() / 2, imageViewHorizon.getMeasuredHeight() / 2);
			   anim.setInterpolator(new LinearInterpolator());
			   anim.setRepeatCount(Animation.INFINITE);
			   imageViewHorizon.startAnimation(anim);
			   
			   // turn green when horizon is level
			   if (rotation == 360 || rotation == 270 || rotation == 180 || rotation == 90 || rotation == 0 ||
				   rotation == -360 || rotation == -270 || rotation == -180 || rotation == -90)
				   	imageViewHorizon.setColorFilter(0xff00ff00);
			   else
				   	imageViewHorizon.clearColorFilter();
		   }
		   
		   // fire angle trigger
		   if (aidAngleTrigger > -1){
			   // Landscape phone with a trigger of 10° fires at rotation 260 or -80; a landscape
			   // tablet fires at 260 or -260. TakePictureSensor still needs an active sensor mode
			   // and an open gate, so exact matches outside those states take no picture.
			   if (aidBaseOrientation == 1){ // landscape orientation
				   if (isTabletMode){
					   if (270 - aidAngleTrigger == rotation || (270 - aidAngleTrigger) * -1 == rotation){
						   imageViewHorizon.setColorFilter(0xff00ff00);
						   TakePictureSensor();
					   }
				   }else{
					   if (270 - aidAngleTrigger == rotation || (90 - aidAngleTrigger) * -1 == rotation){
						   imageViewHorizon.setColorFilter(0xff00ff00);
						   TakePictureSensor();
					   }
				   }
			   }else{ // portrait orientation
				   // addAngle is 0, so portrait fires when rotation equals the trigger angle or
				   // its negative: 30° fires at 30 or -30. For 90°, the second match is -270
				   // instead of -90.
				   int addAngle = 0;
			   	   if (aidAngleTrigger != 90){
			   		   if (aidAngleTrigger - addAngle == rotation || (aidAngleTrigger + addAngle) * -1 == rotation){
			   			   imageViewHorizon.setColorFilter(0xff00ff00);
			   			   TakePictureSensor();
			   		   }
			   	   }else{ // for exactly 90 degrees, catch 270 as well
			   		   if (aidAngleTrigger - addAngle == rotation || -270 == rotation){
			   			   imageViewHorizon.setColorFilter(0xff00ff00);
			   			   TakePictureSensor();
			   		   }
			   	   }
			   }
		   }
		}
    }

    // Callback flash and shutter
    private ShutterCallback shutterCallback = new ShutterCallback() {	
        // Empty shutter and raw callbacks are passed to takePicture; only jpegCallback does work.
        public void onShutter() {}
    };  	     
	    
	// Callback focus
    private AutoFocusCallback focusCallback = new AutoFocusCallback() {
    	// Success: green focus mark, green shutter unless the intervalometer is running, and a
    	// vibration pattern of wait 0, buzz 40 ms, pause 100 ms, buzz 40 ms, not repeated (-1).
    	// Failure: red mark. Either way tap focus is opened again. isCameraFocused is left for
    	// onKeyUp to clear.
    	public void onAutoFocus(boolean hasFocused, Camera arg1) {
    		if (hasFocused) {
        		centerFocus.setColorFilter(0xff00ff00);
        		if (!isIntervalometer)
					buttonClick.setBackgroundResource(R.drawable.shutterbutton_green);
				if (cameraSetup.isVibrateOn)
				{
					long[] pattern = { 0, 40, 100, 40 }; // OFF/ON/OFF/ON...
					hapticShutter.vibrate(pattern, -1);
				}
        	} else {
        		buttonClick.setBackgroundResource(R.drawable.shutterbutton);
        		centerFocus.setColorFilter(0xffff0000);
        	}
    		isCameraFocusing = false;
    	}
    };   	      
	    
	// Callbacks raw
    private PictureCallback rawCallback = new PictureCallback() {		
		// Raw image data is not used.
		public void onPictureTaken(byte[] _data, Camera _camera) {}
	};
	    
	// Callback jpeg
    private PictureCallback jpegCallback = new PictureCallback() {
		// Writes the JPEG bytes to saveDir under a time-based name. A write error shows a toast
		// but still runs the review step below, so the gate always reopens.
		public void onPictureTaken(byte[] data, Camera camera) {    		
			// write file 
			String strCaptureFilePath = cameraSetup.saveDir + "/" + GetFilename();
		
	        try{
	        	FileOutputStream outStream = new FileOutputStream(strCaptureFilePath); 
	        	try{
	        		outStream.write(data);
	        	}finally{
	        		// The stream is closed in finally, so it is released even when write throws.
	        		outStream.close();
	        	}
	        }catch (IOException e){
	        	e.printStackTrace();
	        	Toast.makeText(CameraActivity.this, "Error writing:" + cameraSetup.saveDir, Toast.LENGTH_LONG).show();
	        }

			// delay shutter and view screen for option seconds
			Handler handler = new Handler(); 
		    // The review runs reviewDuration seconds later; for example, 2 gives a 2000 ms delay.
		    // The preview stays frozen on the shot until then.
		    handler.postDelayed(new Runnable() { 
		         public void run() { 
					if (!isIntervalometer)
						buttonClick.setBackgroundResource(R.drawable.shutterbutton_green);
					
					// The preview restarts, and isCameraFinish reopens the shutter, only after
					// reviewDuration seconds. Until then every trigger and button press is
					// ignored.
					// A pause during the review has already released the camera.
					if (cameraSetup.camera != null)
						cameraSetup.camera.startPreview();
		        	isCameraFinish = true;

					// The ringer is put back only under the same condition that silenced it in
					// OnImageCapture.
					if (cameraSetup.isVibrateOn)
						hapticShutter.vibrate(40);
		            
		        	if (!cameraSetup.isSoundOn)
						setRingerOn();
		        	
		        	// Auto turn off intervalometer camera
		        	AutoTurnOffCamera();
		         } 
		    }, cameraSetup.reviewDuration * 1000); 
		}
	};      
	
	// audio sensor thread
    public Handler mhandle = new Handler(){
		// Created on the main thread, so messages from the microphone worker are handled on the UI
		// thread. obj is either the string "AudioTrigger" or the latest dB level. The trigger text
		// is shown briefly and then replaced by the level message sent right after it.
		public void handleMessage(Message msg)  
	    {  			
			// fire audio trigger
			if(msg.obj.toString().contentEquals("AudioTrigger"))
				TakePictureSensor();
            
			textViewAudioSense.setText(msg.obj.toString() + " dB");
	   }
	};

	// Take picture and set it to continuous in case it's one time sensor shot
    private void TakePictureSensor(){
		// Fires only when a sensor mode is on and no capture is in progress. Closing the gate
		// first means a burst of sensor events yields one shot per review cycle. One-shot mode
		// switches itself off after that shot.
		if (isCameraFinish && sensorToggle != 0){
			isCameraFinish = false;
			buttonClick.setBackgroundResource(R.drawable.shutterbutton_yellow);
			OnImageCapture();
			if (sensorToggle == 1){ // one shot
				buttonSensors.setBackgroundResource(R.drawable.sensorbutton);
				sensorToggle = 0;
			}
		}
	}
    
    // Manual shutter
    private void TakePictureNow(){
    	// Ignored while a capture or review is under way. A press during an intervalometer series
    	// only clears the flag, so the worker loop stops at its next check and no new picture is
    	// started.
    	if (isCameraFinish){
	    	if (isIntervalometer){
	    		isIntervalometer = false;
	    		buttonClick.setBackgroundResource(R.drawable.shutterbutton_green);
	    	}else{
	    		buttonClick.setBackgroundResource(R.drawable.shutterbutton_yellow);
		    	isCameraFinish = false;
		        // The gate is closed before choosing the mode. Self timer and intervalometer then
		        // shoot later with it still closed, and the first intervalometer pass relies on
		        // that.
		        if (timerToggle == 1 && aidSelfTimer > 0){ // Self Timer
		        	startSelfTimer();
		        }else if(timerToggle == 2 && aidTimeInterval > 0){ // Intervalometer
		        	startIntervalometer();        	
		        }else{ 			        	
		        	// Reached when the chosen timer mode has no value. For example, a self timer
		        	// of 0 with a 5 s interval allows mode 1; the press then shows "Self Timer
		        	// setting is off." and shoots at once.
		        	TimerSetupMessage();
		        	OnImageCapture(); // Instant	
		        }  
	    	}
    	}
    }
    
    private void TimerSetupMessage(){
        if (timerToggle == 1 && aidSelfTimer == 0){ // Self Timer
        	Toast.makeText(CameraActivity.this, "Self Timer setting is off.", Toast.LENGTH_LONG).show();
        }else if(timerToggle == 2 && aidTimeInterval == 0){ // Intervalometer
        	Toast.makeText(CameraActivity.this, "Time Lapse setting is off.", Toast.LENGTH_LONG).show();
        }
    }
		         
	// On shutter event
	private void OnImageCapture(){
		// set barrel roll image rotation
		try{
		// imageRotation goes into the JPEG rotation setting. If this step fails, the camera is
		// released and nulled. takePicture below then throws, and its catch reopens the gate.
		Camera.Parameters params = cameraSetup.camera.getParameters();
		params.setRotation(imageRotation);
		cameraSetup.camera.setParameters(params);
		}catch(Exception eRotation){
			if (cameraSetup.camera != null)
    			cameraSetup.camera.release();
    		cameraSetup.camera = null;
		}
		
        if (cameraSetup.isVibrateOn)
            hapticShutter.vibrate(40);
        
        // The ringer is silenced just before capture. It is restored in the review runnable or in
        // the catch below.
        if (cameraSetup.isSoundOn == false)
        	setRingerOff();

		// auto shoot can crash if not careful
    	try{
    		cameraSetup.camera.takePicture(shutterCallback, rawCallback, jpegCallback);
    	}catch(Exception eTakePicture){
    		if (cameraSetup.camera != null)
    			cameraSetup.camera.release();
    		cameraSetup.camera = null;
    		// No jpeg callback will come to reopen the shutter and restore the ringer.
    		if (!cameraSetup.isSoundOn)
    			setRingerOn();
    		isCameraFinish = true;
    	}
	}
	
	// Filename of new image
	private String GetFilename(){
		// Names have one-second resolution, so two shots in the same second get the same name. The
		// second write then replaces the first file, because FileOutputStream truncates by
		// default.
		CharSequence s = DateFormat.format("yyyyMMdd_kkmmss", (new Date()).getTime());
		String formatedDate = s.toString();
		return formatedDate + ".jpg";
	}
	
	// Dim screen
	private void setBrightness(float brighness){
		// Settings 1 to 5 give brightness 0.01, 0.25, 0.5, 0.75 and 1. Any other setting keeps the
		// argument. With setting 0 the start-up call setBrightness(0) leaves the window brightness
		// alone. BACK's call with 0.3 only applies 0.3 then.
		float brightness1 = brighness;
		
		switch(cameraSetup.screenBrightness){
		case 1:
			brightness1 = (float) 0.01; // off
			break;
		case 2:
			brightness1 = (float) 0.25;
			break;
		case 3:
			brightness1 = (float) 0.5;
			break;
		case 4:
			brightness1 = (float) 0.75;
			break;
		case 5:
			brightness1 = 1;
			break;
		default:
			break;
		}

       WindowManager.LayoutParams lp = getWindow().getAttributes();
       
       // On demand of screen display from Android menu
       if (cameraSetup.screenBrightness > 0)
    	   lp.screenBrightness = brightness1; 
       
       // turn off LED buttons if main screen is 0
       if (cameraSetup.screenBrightness == 1)
    	   lp.buttonBrightness = 0;
       else{
    	   // Any setting other than 1 also hides the black overlay that turnOffScreen or the
    	   // gallery switch showed.
    	   lp.buttonBrightness = 1;
    	   imageViewBlank.setVisibility(ImageView.INVISIBLE);
       }
       
       // BACK key restores the screen
       if(brightness1 == (float) 0.3)
    	   lp.screenBrightness = brightness1;
       
       // Keeps the screen from sleeping while the camera is open, including when it is dimmed.
       lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

       getWindow().setAttributes(lp);
   }
    
	// Turn screen completely off
	private void turnOffScreen(){
		
       // Drops the screen and key lights to their minimum and covers the preview with the black
       // overlay. isBlankScreenSet is true by then, so touches are ignored.
       WindowManager.LayoutParams lp = getWindow().getAttributes();
       
       lp.buttonBrightness = 0; // turn off LED buttons
       lp.screenBrightness = (float) 0.01; // screen off
       imageViewBlank.setVisibility(ImageView.VISIBLE);
       
       lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
       
       getWindow().setAttributes(lp);
  	}
	
	// Gallery clicked 
	private void showGalleryActivity(){
		// The black overlay covers the preview before the gallery starts and the camera is
		// released.
		imageViewBlank.setVisibility(ImageView.VISIBLE);
		Intent myIntent1 = new Intent(CameraActivity.this, GalleryActivity.class);
        CameraActivity.this.startActivity(myIntent1);
        closeCamera();
		finish();
	}
	
	// Catch memory leaks
	private void closeCamera(){
		// Stops the preview and releases the camera so the next activity can open it. The null
		// check lets it be called after onPause has already released it.
		if (cameraSetup.camera != null){
			cameraSetup.camera.stopPreview();
			cameraSetup.camera.release();
			cameraSetup.camera = null;
		}
	}

	// Flash button clicked 
	private void setFlashButton(){
        // Each press moves flash off, then on, then auto, then off again, using the
        // Camera.Parameters flash mode strings. If getParameters fails, the toggle stays put. If
        // setParameters fails, the drawable and toggle have already moved on.
        buttonFlash = (Button) findViewById(R.id.buttonFlash);
        buttonFlash.setOnClickListener(new OnClickListener(){
        	public void onClick(View v) {
        		if(!isBlankScreenSet()){
	    	        try {
	    	    		Camera.Parameters parameters = cameraSetup.camera.getParameters();
	    	    		if (flashToggle == 0){
	    	    			buttonFlash.setBackgroundResource(R.drawable.flashbutton_p);
	    	    			parameters.setFlashMode("on");
	    	    			flashToggle++;
	    	    		}
	    	    		else if(flashToggle == 1){
	    	    			buttonFlash.setBackgroundResource(R.drawable.flashbutton_pp);
	    	    			parameters.setFlashMode("auto");
	    	    			flashToggle++;
	    	    		}
	    	    		else if(flashToggle == 2){
	    	    			buttonFlash.setBackgroundResource(R.drawable.flashbutton);
	    	    			parameters.setFlashMode("off");
	    	    			flashToggle = 0;
	    	    		}
	    	    		cameraSetup.camera.setParameters(parameters);
	    	        } catch (Exception emTurnFlash) {
	    	        	Toast.makeText(CameraActivity.this, "Flash not supported.", Toast.LENGTH_LONG).show();
	    	        }
        		}
        	}
        });
	}

	// Sensor button clicked 
	private void setSensorButton(){
        // Refuses to arm unless a light, sound or angle trigger is set. It then moves off, one
        // shot, continuous, off again.
        buttonSensors = (Button) findViewById(R.id.buttonSensors);
        buttonSensors.setOnClickListener(new OnClickListener(){
        	public void onClick(View v) {
        		if (!isBlankScreenSet()) {
	        		if (!checkSensorSettings())
	        			Toast.makeText(CameraActivity.this, "Sensor settings are off.", Toast.LENGTH_LONG).show();
	        		else{
		        		if (sensorToggle == 0){
		        			buttonSensors.setBackgroundResource(R.drawable.sensorbutton_p);
		        			sensorToggle++;	
		        			Toast.makeText(CameraActivity.this, "Sensor one shot", Toast.LENGTH_SHORT).show();
		        		} else if(sensorToggle == 1){
		        			buttonSensors.setBackgroundResource(R.drawable.sensorbutton_pp);
		        			sensorToggle++;
		        			Toast.makeText(CameraActivity.this, "Sensor continuous", Toast.LENGTH_SHORT).show();
		        		} else if(sensorToggle == 2){
		        			buttonSensors.setBackgroundResource(R.drawable.sensorbutton);
		        			sensorToggle = 0;
		        		}
	        		}
        		}
        	}
        });
	}
	
	// Timer button clicked 
	private void setTimerButton(){
        // Refuses to arm unless a self timer or interval is set. It then moves instant, self
        // timer, intervalometer, instant again.
        buttonTimer = (Button) findViewById(R.id.buttonTimer);
        buttonTimer.setOnClickListener(new OnClickListener(){
        	public void onClick(View v) {
        		if (!isBlankScreenSet()) {
	        		if (!checkTimerSettings())
	        			Toast.makeText(CameraActivity.this, "Timer settings are off.", Toast.LENGTH_LONG).show();
	        		else{
		        		if (timerToggle == 0){
		        			buttonTimer.setBackgroundResource(R.drawable.timerbutton_p);
		        			timerToggle++;
		        			Toast.makeText(CameraActivity.this, "Self Timer", Toast.LENGTH_SHORT).show();
		        		} else if(timerToggle == 1){
		        			buttonTimer.setBackgroundResource(R.drawable.timerbutton_pp);
		        			timerToggle++;
		        			Toast.makeText(CameraActivity.this, "Intervalometer", Toast.LENGTH_SHORT).show();
		        		} else if(timerToggle == 2){
		        			buttonTimer.setBackgroundResource(R.drawable.timerbutton);
		        			timerToggle = 0;
		        		}
	        		}
        		}
        	}
        });
	}
	
	// Screen display button clicked 
	private void setScreenDispButton(){
        // First press arms a 5000 ms countdown to blank the screen. Second press cancels it and
        // returns to the on state. A fresh Handler is used each time, and the second press removes
        // the runnable from that same one.
        buttonDispScreen = (Button) findViewById(R.id.buttonDispScreen);
        buttonDispScreen.setOnClickListener(new OnClickListener(){
        	public void onClick(View v) 
           	{	
        		if(!isBlankScreenSet()){
	        		if (screenDispToggle == 0){
	        			buttonDispScreen.setBackgroundResource(R.drawable.screendispbutton_p);
	        			screenDispToggle++;
	        			isScreenTurningOff = true;
	        			Toast.makeText(CameraActivity.this, "Screen will turn OFF in 5 sec.", Toast.LENGTH_LONG).show();
	        			
	        			scrnOffRunnable = new Runnable() {
	        				public void run() {
	        					if(isScreenTurningOff){
		        					turnOffScreen();
	        					}
	        					screenOffButtonOff = true;
							}
	        			};
	        			screenDisplayHandler = new Handler();
	        			screenDisplayHandler.postDelayed(scrnOffRunnable, 5000);
	
	        		} else if(screenDispToggle == 1){
	        			buttonDispScreen.setBackgroundResource(R.drawable.screendispbutton);
	        			screenDispToggle = 0;
	        			Toast.makeText(CameraActivity.this, "Screen ON.", Toast.LENGTH_LONG).show();
	        			isScreenTurningOff = false;
	        			screenDisplayHandler.removeCallbacks(scrnOffRunnable);
	        		}
        		}
        	}
        });
	}

	// Rotate indicator button in the center
	private void setRotateGuideButton(){

		// rotate the button
        buttonRotateGuide.setVisibility(ImageButton.VISIBLE);
        // Each finger lift shows the next of four spiral orientations, wrapping from 3 to 0.
        // Returning false leaves the touch unconsumed so the button still handles it.
        buttonRotateGuide.setOnTouchListener(new OnTouchListener() {		        	
        	public boolean onTouch(View v, MotionEvent event) {
        		if (event.getAction() == MotionEvent.ACTION_DOWN) {
        			if(!isBlankScreenSet())
        				buttonRotateGuide.setColorFilter(0xff00ffff);
		        } else if (event.getAction() == MotionEvent.ACTION_UP) {
	        		if(!isBlankScreenSet()){
	        			if (rotateToggle == 0){
	        				imageViewGuides.setImageResource(R.drawable.golden_spiral_n);
	        				rotateToggle++;
	        			}else if (rotateToggle == 1){
	        				imageViewGuides.setImageResource(R.drawable.golden_spiral_m);
	        				rotateToggle++;
	        			}else if (rotateToggle == 2){
	        				imageViewGuides.setImageResource(R.drawable.golden_spiral_mm);
	        				rotateToggle++;
	        			}else if (rotateToggle == 3){
	        				imageViewGuides.setImageResource(R.drawable.golden_spiral);
	        				rotateToggle = 0;
	        			}
	        			buttonRotateGuide.clearColorFilter();
	        		}
		        }
        		return false;
        	}
    	});
	}
	
	// Rotate indicator button in the center
	private void setRotateGuideButtonSt(){

		// rotate the button
        buttonRotateGuide.setVisibility(ImageButton.VISIBLE);
        // Same cycle as setRotateGuideButton but with the "_s" spiral images used by guide 4.
        buttonRotateGuide.setOnTouchListener(new OnTouchListener() {		        	
        	public boolean onTouch(View v, MotionEvent event) {
        		if (event.getAction() == MotionEvent.ACTION_DOWN) {
        			if(!isBlankScreenSet())
        				buttonRotateGuide.setColorFilter(0xff00ffff);
		        } else if (event.getAction() == MotionEvent.ACTION_UP) {
	        		if(!isBlankScreenSet()){
	        			if (rotateToggle == 0){
	        				imageViewGuides.setImageResource(R.drawable.golden_spiral_n_s);
	        				rotateToggle++;
	        			}else if (rotateToggle == 1){
	        				imageViewGuides.setImageResource(R.drawable.golden_spiral_m_s);
	        				rotateToggle++;
	        			}else if (rotateToggle == 2){
	        				imageViewGuides.setImageResource(R.drawable.golden_spiral_mm_s);
	        				rotateToggle++;
	        			}else if (rotateToggle == 3){
	        				imageViewGuides.setImageResource(R.drawable.golden_spiral_s);
	        				rotateToggle = 0;
	        			}
	        			buttonRotateGuide.clearColorFilter();
	        		}
		        }
        		return false;
        	}
    	});
	}

	// Show left and right arrows for divine guides
	private void setLeftRightArrows(){
        
        // Arrows are set up only when a guide is configured. Left from guide 1 gives 0, which
        // wraps to 5. Right from guide 5 gives 6, which wraps to 1.
        if (cameraSetup.divineProportions != 0){
        	// Left arrow button
            final ImageButton buttonLeft = (ImageButton) findViewById(R.id.buttonLeft);
            buttonLeft.setVisibility(ImageButton.VISIBLE);
            buttonLeft.setBackgroundColor(Color.TRANSPARENT);
            buttonLeft.setOnTouchListener(new OnTouchListener() {
    	        public boolean onTouch(View v, MotionEvent event) {
    	   		if (event.getAction() == MotionEvent.ACTION_DOWN) {
    	        			if(!isBlankScreenSet())
    	           				buttonLeft.setColorFilter(0xff00ffff);
    	        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            		if(!isBlankScreenSet()){
    	        			int guideNo = divineGuidesToggle-1;
    	        			if (guideNo == 0) guideNo = 5;
    	        			setDivineProportions(guideNo);
    	        			buttonLeft.clearColorFilter();
            		}
    	        }              	
    	        return false;
    	      }
    	    });
            
            // Right arrow button
            final ImageButton buttonRight = (ImageButton) findViewById(R.id.buttonRight);
            buttonRight.setVisibility(ImageButton.VISIBLE);
            buttonRight.setBackgroundColor(Color.TRANSPARENT);
            buttonRight.setOnTouchListener(new OnTouchListener() {
    	        public boolean onTouch(View v, MotionEvent event) {
    	   		if (event.getAction() == MotionEvent.ACTION_DOWN) {
    	   			if(!isBlankScreenSet())
    	           			buttonRight.setColorFilter(0xff00ffff);
    		        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            		if(!isBlankScreenSet()){
    	        			int guideNo = divineGuidesToggle+1;
    	        			if (guideNo == 6) guideNo = 1;
    	        			setDivineProportions(guideNo);
    	        			buttonRight.clearColorFilter();
    	        		}
    	        }
    	        return false;
    	      }
    	    });
        }    
	}
	
	// Sensor readouts
	private void setSensorTextViews(){
        // Both readouts start empty and are turned by the textrotate animation. fillAfter keeps
        // them at its final angle.
        textViewLightSense = (TextView) findViewById(R.id.textViewLightSense);
        textViewAudioSense = (TextView) findViewById(R.id.textViewAudioSense);
        
        textViewLightSense.setText("");
        textViewAudioSense.setText("");

        RotateAnimation rotate = 
        	(RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.textrotate);
        rotate.setFillAfter(true);
        textViewLightSense.startAnimation(rotate);
           
        RotateAnimation rotate1 = 
            	(RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.textrotate);
        rotate1.setFillAfter(true);
        textViewAudioSense.startAnimation(rotate1);
	}
	
	// silence the ringer while capturing
	private void setRingerOff() {
		// Must run before setRingerOn, because setRingerOn writes back whatever mode and volume
		// were saved here.
		AudioManager aMan = (AudioManager) getSystemService(AUDIO_SERVICE);
		// The ringer mode and ring volume are saved before silencing, because switching the mode
		// back does not by itself bring the old level back.
		ringerMode = aMan.getRingerMode();
		ringerVolume = aMan.getStreamVolume (AudioManager.STREAM_RING);
		aMan.setRingerMode(AudioManager.RINGER_MODE_SILENT);
	}

	private void setRingerOn() {		
		// turn the ringer back to the user's mode
		AudioManager aMan = (AudioManager) getSystemService(AUDIO_SERVICE);
		aMan.setRingerMode (ringerMode);
		aMan.setStreamVolume (AudioManager.STREAM_RING, ringerVolume, 0);
	}
	
	private void setScreenOSD() {
	   // Horizon and grid are shown only when enabled, and then the configured guide is applied.
	   if (cameraSetup.isHorizonOn)
		   imageViewHorizon .setVisibility(ImageView.VISIBLE);
	   if (cameraSetup.isGridOn)
		    imageViewGrid.setVisibility(ImageView.VISIBLE);
	   
	   int proportion = cameraSetup.divineProportions;
	   setDivineProportions(proportion);
   }
	   
	private void setDivineProportions(int proportion){

		// The rotate button is hidden first, and guides 3 and 4 show it again with their own image
		// set. rotateToggle is kept, so the spiral cycle carries on from its last index.
		buttonRotateGuide.setVisibility(ImageButton.INVISIBLE);
		
		switch(proportion){
	   	case 1:
	   		imageViewGuides.setImageResource(R.drawable.golden_sections);
	   		break;
	   	case 2:
	   		imageViewGuides.setImageResource(R.drawable.golden_triangles);
	   		break;
	   	case 3:
	   		setRotateGuideButton();
	   		imageViewGuides.setImageResource(R.drawable.golden_spiral);
	   		break;
	   	case 4:
	   		setRotateGuideButtonSt();
	   		imageViewGuides.setImageResource(R.drawable.golden_spiral_s);
	   		break;
	   	case 5:
	   		imageViewGuides.setImageResource(R.drawable.faceproportion);
	   		break;
	   	default:
	   		break;
		}

		// Stored even for 0 or unknown numbers, which leave the previous guide image in place.
		divineGuidesToggle = proportion;
	}
	
	// Self timer
	private void startSelfTimer(){
		// Captures after aidSelfTimer seconds; for example, 5 gives 5000 ms. The gate stays closed
		// from the press until that capture's review ends.
		if (aidSelfTimer !=0){
			// delay shutter and view screen for option seconds
			Handler handler = new Handler(); 
		    handler.postDelayed(new Runnable() { 
		         public void run() { 
		        	 OnImageCapture();
		         } 
		    }, aidSelfTimer*1000); 
		}
	}
	
	// Intervalometer
	private void startIntervalometer(){
		if (aidTimeInterval != 0){
			// The flag is set before the thread starts. A shutter press at once stops the series,
			// and focus success no longer turns the shutter green.
			isIntervalometer = true;
	    	new Thread(new Runnable(){
			public void run(){
				// Shots land at timeLeft 0, interval, 2*interval and so on up to and including
				// duration*60*1000 ms. With a 1 minute duration and a 10 s interval that is 7
				// shots, at 0, 10, …, 60 s. The loop runs on a worker thread; each shot is taken on
				// the main thread, and a pass that comes while the previous shot is still under
				// review is skipped.
				for (int timeLeft=0;timeLeft<=aidDuration*60*1000 && isIntervalometer;timeLeft+=aidTimeInterval*1000){  
				     try {
						if (timeLeft==aidDuration*60*1000)
							isIntervalometer = false;
						// The first pass finds the shutter already closed by TakePictureNow.
						final boolean isFirstShot = timeLeft == 0;
						runOnUiThread(new Runnable(){
							public void run(){
								if (isFirstShot || isCameraFinish){
									isCameraFinish = false;
									OnImageCapture();
								}
							}
						});
						Thread.sleep(aidTimeInterval*1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	            }
	          }
				}).start();  
		}
	}
	
	/**
	 * True once the auto-off countdown has blanked the screen, or whenever the brightness setting
	 * is 1. Most buttons and touch handlers do nothing while it is true.
	 */
	private boolean isBlankScreenSet(){
		return screenOffButtonOff || cameraSetup.screenBrightness == 1;
	}
	
	/**
	 * Fields 1 to 8 of the comma-separated settings are self timer, interval, duration, light,
	 * sound, angle, base orientation and auto-close; field 0 is not read. "Off" gives 0, or -1 for
	 * the angle. For example, "5,Off,Off,100,70,Off,1,0" gives a 5 s self timer, a 100 lux
	 * trigger, a 70 dB trigger, no angle trigger, landscape and no auto-close.
	 */
	private void loadSensorSettings() {
		UserData mUserData = new UserData();
		String[] SensorData = mUserData.ReadSettings(this, "sensorsettings.dat").split(",");
		aidSelfTimer = 0;
		if (!SensorData[1].contentEquals("Off")) aidSelfTimer = Integer.parseInt(SensorData[1]);
		aidTimeInterval = 0;
		if (!SensorData[2].contentEquals("Off")) aidTimeInterval = Integer.parseInt(SensorData[2]);
		aidDuration = 0;
		if (!SensorData[3].contentEquals("Off")) aidDuration = Integer.parseInt(SensorData[3]);
		aidLightTrigger = 0;
		if (!SensorData[4].contentEquals("Off")) aidLightTrigger = Integer.parseInt(SensorData[4]);
		aidSoundTrigger = 0;
		if (!SensorData[5].contentEquals("Off")) aidSoundTrigger = Integer.parseInt(SensorData[5]);
		aidAngleTrigger = -1;
		if (!SensorData[6].contentEquals("Off")) aidAngleTrigger = Integer.parseInt(SensorData[6]);
		aidBaseOrientation = Integer.parseInt(SensorData[7]);
		isCameraOffReady = SensorData[8].contentEquals("1");
	}
	
	/**
	 * True when at least one of light, sound or angle triggers is set; the sensor button needs it
	 * to arm.
	 */
	private boolean checkSensorSettings(){
		boolean isSensorOn = false; 
		if (aidLightTrigger != 0 || aidSoundTrigger != 0 || aidAngleTrigger != -1) isSensorOn = true;
		return isSensorOn;
	}
	
	/**
	 * True when a self timer or an interval is set; the timer button needs it to arm.
	 */
	private boolean checkTimerSettings(){
		boolean isTimerOn = false; 
		if (aidSelfTimer != 0 || aidTimeInterval != 0) isTimerOn = true;
		return isTimerOn;
	}
	
	////////////////////////////////////////////  Start auto trigger demon ////////////////////////////////////////////////	
	    	private void InitializeSensors(){
	    		// auto trigger
	    		sensorManagerMain = (SensorManager) getSystemService(SENSOR_SERVICE);
	    		// Light and sound sensing start only for thresholds above 0. The accelerometer
	    		// listener is registered every time.
	    		if (aidLightTrigger > 0)
	    			startLightSensor();
	    		if (aidSoundTrigger > 0)
	    			startAudioSensor();
	    		setAccelerometerSensor();
	    	}
	    	
	    	private void stopAllSensors(){
	    		// stop demon
	    		if (sensorManagerMain != null) {
	    			// Nulling the manager makes startLightSensor and setAccelerometerSensor do
	    			// nothing until InitializeSensors fetches it again.
	    			sensorManagerMain.unregisterListener(sensorLightlistener);
	    			lightSensor = null;
	    			sensorLightlistener = null;
	    			sensorManagerMain.unregisterListener(sensorRotationlistener);
	    			rotationSensor = null;
	    			sensorRotationlistener = null;
	    			sensorManagerMain = null;   			
	    		}
	    		
	    		// stop audio capture
	    		isMicRunning = false;
	  			// The worker thread keeps its own reference, so releasing and clearing the field
	  			// here does not break its next check of isMicRunning.
	  			if (mRecordInstance != null){
	  				mRecordInstance.stop();
	  				mRecordInstance.release();
	  				mRecordInstance = null;
	  			}
	    		
	    		// stop screen rotation
	    		OrientationListen.disable();
	    	}
	    	
	    	/**
	    	 * Every reading at or above the threshold asks for a shot. For example, with 100 lux,
	    	 * a 120 lux reading fires, but only if the gate is open and a sensor mode is on.
	    	 */
	    	private void startLightSensor(){
	    		if (sensorManagerMain != null) {
	    			textViewLightSense.setText("");
	    			if (aidLightTrigger > 0) {
	    				sensorLightlistener = new SensorEventListener() {
	    					public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	    					public void onSensorChanged(SensorEvent event) {
	    						lightQuantity = event.values;
	    						if (event.sensor.getType() == Sensor.TYPE_LIGHT){
			    				    	textViewLightSense.setText(String.valueOf(event.values[0]) + " lux");
			    				    	if (event.values[0] >= aidLightTrigger){
		    				    			TakePictureSensor(); // Fire camera 
		    					    	}
	    						}
	    				    }
	    				};
	    				
	    				// Register a light sensor
	    				lightSensor = sensorManagerMain.getDefaultSensor(Sensor.TYPE_LIGHT);
	    				sensorManagerMain.registerListener(sensorLightlistener, lightSensor, SensorManager.SENSOR_DELAY_FASTEST);
	    				textViewLightSense.setText("10 lux");
	    			}
	    		}	
	    	}
	        
	        /**
	         * The sensitivity setting 0 to 3 maps to the NORMAL, UI, GAME and FASTEST delays. Any
	         * other value uses NORMAL.
	         */
	        private void setAccelerometerSensor(){
	        	if (sensorManagerMain != null) {
	    			sensorRotationlistener = new SensorEventListener() {
	    				public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	    				public void onSensorChanged(SensorEvent event) {
	    					event.sensor.getType();
	    				}
	    			};
	    			
	    			int sensitivity = 0;
	    			switch(cameraSetup.sensorSensitivity){
	    			case 0:
	    				sensitivity = SensorManager.SENSOR_DELAY_NORMAL;
	    				break;
	    			case 1:
	    				sensitivity = SensorManager.SENSOR_DELAY_UI;
	    				break;
	    			case 2:
	    				sensitivity = SensorManager.SENSOR_DELAY_GAME;
	    				break;
	    			case 3:
	    				sensitivity = SensorManager.SENSOR_DELAY_FASTEST;
	    				break;
	    			default:
	    				sensitivity = SensorManager.SENSOR_DELAY_NORMAL;
	    				break;
	    			}
	    			
	    			rotationSensor = sensorManagerMain.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	    			sensorManagerMain.registerListener(sensorRotationlistener, rotationSensor, sensitivity);
	    		}
	    	}
	    	
	        /**
	         * Does nothing while a recorder already exists. The recorder gets twice the minimum
	         * buffer size. BUFFSIZE, also twice the minimum, is then used as the number of shorts
	         * read on each pass.
	         */
	        private void startAudioSensor(){
	        	if (mRecordInstance == null) {
	        	textViewAudioSense.setText("");
	        	isMicRunning = true;
	        	BUFFSIZE = AudioRecord.getMinBufferSize(FREQUENCY,
	                    CHANNEL, ENCODING);
		        mRecordInstance = new AudioRecord(MediaRecorder.AudioSource.MIC, FREQUENCY,
		        		CHANNEL, ENCODING, BUFFSIZE*2);
		        BUFFSIZE = AudioRecord.getMinBufferSize(FREQUENCY,
	                    CHANNEL, ENCODING)*2;
		        // The worker keeps its own reference, since stopAllSensors clears the field.
		        final AudioRecord recordInstance = mRecordInstance;
	          new Thread(new Runnable() {
	              public void run() {		      
	            	recordInstance.startRecording();
	                double dbLevel;
	                double rmsValue=0;
	                int SIZE = BUFFSIZE;
	        		short[] tempBuffer = new short[SIZE];
	                // About every 500 ms the worker reads one buffer, turns it into a dB level and
	                // posts it to mhandle. When the level reaches the threshold, the trigger
	                // message is posted just before it.
	                while (isMicRunning){
	                	//keep reading the buffer, find the mRMS value below:
	        			recordInstance.read(tempBuffer, 0, SIZE);
	        			for (int i=0; i<SIZE-1; i++){
	        				rmsValue += (tempBuffer[i])*(tempBuffer[i]);
	        			}
	        			rmsValue = Math.sqrt(rmsValue/SIZE);
	        			// Level relative to one sample unit: an RMS of 1000 gives 60 dB, and
	        			// full-scale 16-bit (32767) gives about 90.3 dB. aidSoundTrigger is
	        			// compared on this scale.
	        			// Silence (an RMS of 0) reads as 0 dB, since its log has no decimal value.
	        			dbLevel = rmsValue > 0 ? 20.0*Math.log10(rmsValue) : 0;
	        			dbLevel = round(dbLevel, 2);

	        			// For example, with a 70 dB threshold a level of 72.5 posts a trigger;
	        			// TakePictureSensor then applies the gate and the mode check.
	        			if (dbLevel >= aidSoundTrigger){
		                    Message msg = mhandle.obtainMessage(1, "AudioTrigger");
		                    mhandle.sendMessage(msg);
	                    }

	        			Message msg = mhandle.obtainMessage(1, dbLevel);
	                    mhandle.sendMessage(msg);
	                    
	                    try {
							Thread.sleep(500);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
	                }
	              }     
	            }).start();
	        	}
	        }
	        
	        /**
	         * Rounds half up through the double's decimal string. For example, 63.4567 becomes
	         * 63.46, and 59.995 becomes 60.0.
	         */
	        private double round(double d, int decimalPlace) {
	        	  BigDecimal bd = new BigDecimal(Double.toString(d));
	        	  bd = bd.setScale(decimalPlace,BigDecimal.ROUND_HALF_UP);
	        	  return bd.doubleValue();
	        	}
	        
	    	/**
	    	 * The process exits only when auto-close is on, the timer mode is intervalometer, an
	    	 * interval is set and the series flag is already clear. The final pass clears the
	    	 * flag, so the exit follows the review of the last shot.
	    	 */
	    	private void AutoTurnOffCamera(){
	    		// Close the app once an intervalometer session is over
	 			if (isCameraOffReady){
	 				if (timerToggle == 2){ // Intervalometer
	 					if (aidTimeInterval > 0 && !isIntervalometer){ // session had finished
	 						finish();
	 						System.exit(0);
	 					}
	 				}
	 			}
	    	}
	    	
	    	/**
	    	 * Maps the display's rotation index to degrees: 0, 1, 2 and 3 give 0, 90, 180 and 270.
	    	 * Any other index gives 0.
	    	 */
	    	public int getImageOrientation(){

	    		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
	    		int orientation = display.getOrientation();
	    		int imageOrientation = 0;
	    		
	    		if (orientation == 0) imageOrientation = 0; // portrait
	    		else if (orientation == 1) imageOrientation = 90; // landscape
	    		else if(orientation == 2) imageOrientation = 180; // portrait
	    		else if(orientation == 3) imageOrientation = 270; // landscape
	    		
	    		return imageOrientation;
	    	}
}
