package com.draronix.bigol.sensorcamera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Camera preview surface. It opens the camera when the surface exists, and on each size change it
 * applies settings from camsettings.dat or writes first-run defaults.
 */
class CameraSetup extends SurfaceView implements SurfaceHolder.Callback {
	private Context cContext;
	public SurfaceHolder mHolder;
	public Camera camera;
	public int reviewDuration;
	public String saveDir;
	public boolean smoothZoomAble;
	public boolean zoomAble;
	public boolean isDisplayNormal = true;
	public boolean isSoundOn;
	public boolean isVibrateOn;
    public boolean isGridOn;
    public boolean isHorizonOn;
    public int horizonBias = 0;
	public int divineProportions;
	public boolean isDCameraButtonOn;
	public boolean isDVolPButtonOn;
	public boolean isDVolMButtonOn;
	public int screenBrightness;
	public int sensorSensitivity;
	
	CameraSetup(Context context) {super(context);
	    cContext = context;
	    // Install a SurfaceHolder.Callback so we get notified when the
	    // underlying surface is created and destroyed.
	    mHolder = getHolder();
	    mHolder.addCallback(this);
	    // Older Android versions need push buffers for a camera preview surface. Newer ones ignore
	    // this setting.
	    mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void surfaceCreated(SurfaceHolder holder){
		try {
			camera = Camera.open(); //initial the camera
		} catch (Exception e) {
			// busy in another app or refused: the screen runs on without a camera
			e.printStackTrace();
			return;
		}
    try {
		camera.setPreviewDisplay(holder); //display camera
	} catch (IOException e) {
		camera.release();
		camera = null;
		e.printStackTrace();
	}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		if (camera == null)
			return;
		// The preview is stopped while its parameters change; it starts again below.
		camera.stopPreview();
		Camera.Parameters parameters = camera.getParameters();
		isDisplayNormal = true;
		UserData Settings = new UserData();
		// If picsizes.dat exists, this is not the first run. Both settings files are written only
		// when it is absent.
		boolean fileExist = Settings.CheckUserFileExist(cContext, "picsizes.dat"); 
		if(!fileExist){
           //get the initial camera settings profile
		   	List<Camera.Size> Prevsizes = parameters.getSupportedPreviewSizes();  //get optimal preview size
		   	Camera.Size optimalPrevSize = getOptimalPreviewSize(Prevsizes, w, h);
	        parameters.setPreviewSize(optimalPrevSize.width,
	        		optimalPrevSize.height);
	        String previewSize = optimalPrevSize.width + "x" + optimalPrevSize.height;
	        	       
	        List<Camera.Size> Picsizes = parameters.getSupportedPictureSizes();  //get optimal picture size
	        savePictureSizes(Settings, Picsizes, w, h);
	        Camera.Size optimalPicSize = getOptimalPictureSize(Picsizes, w, h);
	        parameters.setPictureSize(optimalPicSize.width,
	        		optimalPicSize.height);
			saveDir = Environment.getExternalStorageDirectory()+ "/BwPictures";
			reviewDuration = 2;
			parameters.setJpegQuality(75);
			// Fields 4 to 13 are JPEG quality, sound, vibrate, brightness, grid, horizon,
			// proportions, camera key, volume up and volume down. Field 14 is the preview size.
			// These match the defaults set below.
			String otherSettings = ",75,true,false,0,true,true,0,true,false,false,";
			otherSettings = otherSettings + previewSize;
			CheckPictureDir(saveDir);
	        // Record layout read back in the else branch: 0 INIT, 1 review seconds, 2 picture WxH,
	        // 3 save directory, 4 to 14 as above, 15 sensitivity, 16 horizon bias, then spare
	        // zeros and END. The directory must contain no comma, since the record is split on
	        // commas.
	        String initialSettings = "INIT,"+ reviewDuration +"," + optimalPicSize.width + "x" + optimalPicSize.height + "," +saveDir + otherSettings + ",0,0,0,0,0,0,0,0,0,0,0,0,END";
	        Settings.WriteSettings(cContext, "camsettings.dat", initialSettings);
	        
	        isSoundOn = true;
	        isVibrateOn = false;
	        screenBrightness = 0;
	        isGridOn = true;
	        isHorizonOn = true;
	        divineProportions = 0;
	        isDCameraButtonOn = true;
	        isDVolPButtonOn = false;
	        isDVolMButtonOn = false;
	        
	        //get the initial camera sensor profile
	        String sensorData = "SENSOR,0,0,0,0,0,Off,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,END";
	        Settings.WriteSettings(cContext, "sensorsettings.dat", sensorData);
		} else{
       //read the settings from file
		String[] data = Settings.ReadSettings( cContext, "camsettings.dat" ).split(",");
		reviewDuration = Integer.parseInt(data[1]);
		saveDir = data[3];
		String[] resolution = data[2] .split("x");
		parameters.setPictureSize(Integer.parseInt(resolution[0]),
		Integer.parseInt(resolution[1]));
		parameters.setJpegQuality(Integer.parseInt(data[4]));
		
		isSoundOn = checkIftrue(data[5]);
		isVibrateOn = checkIftrue(data[6]);
		screenBrightness = Integer.parseInt(data[7]);
		isGridOn = checkIftrue(data[8]);
		isHorizonOn = checkIftrue(data[9]);
		divineProportions = Integer.parseInt(data[10]);
		isDCameraButtonOn = checkIftrue(data[11]);
		isDVolPButtonOn = checkIftrue(data[12]);
		isDVolMButtonOn = checkIftrue(data[13]);
		
		String[] previewSize  = data[14] .split("x");
		// A stored width of 0 means no preview size has been chosen yet. One is picked for this
		// surface and the record is rewritten.
		if(Integer.parseInt(previewSize[0]) == 0){
		   	List<Camera.Size> Prevsizes = parameters.getSupportedPreviewSizes();  //get optimal preview size
		   	Camera.Size optimalPrevSize = getOptimalPreviewSize(Prevsizes, w, h);
		   	parameters.setPreviewSize(optimalPrevSize.width,
		        		optimalPrevSize.height);
		   	String prevSize = optimalPrevSize.width + "x" + optimalPrevSize.height;
		   	
		   	data[14] = prevSize;
		   	// The list prints as "[INIT, 2, ...]". Stripping the first and last characters and the
		   	// ", " separators restores "INIT,2,...".
		   	String dataForSave = "" + Arrays.asList(data);
		   	dataForSave = dataForSave.replaceAll("(^.|.$)", "");
		   	dataForSave = dataForSave.replace(", ", ",");
		   	Settings.WriteSettings(cContext, "camsettings.dat", dataForSave);
		   	} else{
		   		parameters.setPreviewSize(Integer.parseInt(previewSize[0]), Integer.parseInt(previewSize[1]));
		   	}
		   	sensorSensitivity = Integer.parseInt(data[15]);
            horizonBias = Integer.parseInt(data[16]);
		}
		camera.setParameters(parameters);
		// On a portrait surface the preview is rotated 90 degrees. isDisplayNormal, reset above on
		// every change, becomes false.
		if(h > w){
		    	try {
		    		camera.setDisplayOrientation(90);  //set the orientation
		    		} catch (Exception e) {}
		    		isDisplayNormal = false;
		    }
		camera.startPreview();
		}

		/**
		 * Among sizes within 0.05 of the surface aspect ratio, picks the one whose height is
		 * nearest the surface's shorter side. With no ratio match, nearest height alone decides.
		 * For example, a 480x800 surface targets a ratio of 1.667 and height 480, so 800x480 wins.
		 */
		private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
			final double ASPECT_TOLERANCE = 0.05;
			// tolerance to acceptable size ratio
			int prevWidth = w;
			int prevHeight = h;
			      
			// Camera sizes are landscape, so the longer side is treated as width.
			if(h > w){
				prevWidth = h;
				prevHeight = w;
			}
			  
			double targetRatio = (double) prevWidth / prevHeight; // check target ratio
			if (sizes == null) 
				return null;
		
			Camera.Size optimalSize = null; // initialise optimal size to null
			double minDiff = Double.MAX_VALUE;
			// initial min height difference to max Double
			int targetHeight = prevHeight;
		
			for (Camera.Size size : sizes) {
			// loop through the sizes
				double ratio = (double) size.width / size.height;
			// calculate ratio and store as double
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
				continue;
			// if not similar to target to tolerance continue
			if (Math.abs(size.height - targetHeight) < minDiff)
			{
			optimalSize = size;
			minDiff = Math.abs(size.height - targetHeight);
			}
			}
		if (optimalSize == null) {
		// if no aspect ratio match has been found
			minDiff = Double.MAX_VALUE;
			// approx to target desired height
			for (Camera.Size size : sizes) {
			// loop through the sizes
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size; // and set to optimal size
					minDiff = Math.abs(size.height - targetHeight);
					}
				}
			}
		return optimalSize;
		}
	
	/**
	 * Same rules with a 0.02 tolerance, but the break takes the first ratio match in list order
	 * rather than the nearest height.
	 */
	private Camera.Size getOptimalPictureSize(List<Camera.Size> sizes, int w, int h) {
		double ASPECT_TOLERANCE = 0.02;
		  // tolerance to acceptable size ratio
		int prevWidth = w;
		int prevHeight = h;
		      
		if(h > w){
			prevWidth = h;
			prevHeight= w;
		}
		  
		double targetRatio = (double) prevWidth / prevHeight; // check target ratio
		if (sizes == null)
			return null;

		Camera.Size optimalSize = null; // initialise optimal size to null
		double minDiff = Double.MAX_VALUE;
		// initial min height difference to max Double
		int targetHeight = prevHeight;

		for (Camera.Size size : sizes) {
		// loop through the sizes
			double ratio = (double) size.width / size.height;
		// calculate ratio and store as double
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
				continue;
			// if not similar to target to tolerance continue
			if (Math.abs(size.height - targetHeight) < minDiff)
			{
				optimalSize = size;
				minDiff = Math.abs(size.height - targetHeight);
				break;
			}
		}
		if (optimalSize == null) {
			// if no aspect ratio match has been found
			minDiff = Double.MAX_VALUE;
			// approx to target desired height
			for (Camera.Size size : sizes) {
			// loop through the sizes
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size; // and set to optimal size
					minDiff = Math.abs(size.height - targetHeight);
					}
				}
			}
		return optimalSize;
		}

	/**
	 * Writes "PICSIZE,WxH,...,END" to picsizes.dat. A size is added only when its height is nearer
	 * the target than every earlier entry, so entries get steadily closer. With fewer than 4 ratio
	 * matches it retries without the ratio test, and if there are still fewer than 4 it lists
	 * every size.
	 */
	private void savePictureSizes(UserData settings,
			List<Camera.Size> sizes, int w, int h) {
		final double ASPECT_TOLERANCE = 0.02;
		String picSizes = "PICSIZE";
		int prevWidth = w;
		int prevHeight = h;
		  
		if(h > w){
			prevWidth = h;
			prevHeight = w;
		}
		  
		double targetRatio = (double) prevWidth / prevHeight; //check target ratio
		
			double minDiff = Double.MAX_VALUE;
			int targetHeight = prevHeight;
			int iCount = 0;
			for (Camera.Size size : sizes) {
				double ratio = (double) size.width / size.height;
				// calculate ratio and store as double
				if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
					continue;
				// if not similar to target to tolerance continue
				if (Math.abs(size.height - targetHeight) < minDiff) {
					iCount++;
					picSizes = picSizes + "," + size.width + "x"
							+ size.height;
					minDiff = Math.abs(size.height - targetHeight);
				}	
			}
			if(iCount < 4){
				// approx to target desired height
				picSizes = "PICSIZE";
				minDiff = Double.MAX_VALUE;
				iCount = 0;
				for (Camera.Size size : sizes) {
				// loop through the sizes
					if (Math.abs(size.height - targetHeight) < minDiff) {
					picSizes = picSizes + "," + size.width + "x"
							+ size.height;
					
					minDiff = Math.abs(size.height - targetHeight);
					iCount++;
					}
				}
			}
			if(iCount < 4){
				picSizes = "PICSIZE";
				for (Camera.Size size : sizes) {
				// loop through the sizes
					picSizes = picSizes + "," + size.width + "x"
					+ size.height;
				}
			}
			picSizes = picSizes + ",END";
			settings.WriteSettings(cContext, "picsizes.dat", picSizes);
	}

	private void CheckPictureDir(String path) {
		File file = new File(path);
		if(!file.exists()){
			// A failure is only logged, and the path is still written into the settings.
			if(!file.mkdirs()) {
				Log.e("SensorCamera", "Error creating:"+ path);
			}
		}
	}
	/**
	 * Only the exact, case-sensitive text "true" counts as true. Any other value reads as false.
	 */
	private boolean checkIftrue(String isTrue){ 
		return isTrue.contentEquals("true");
	}
}
