/*
 * Shows the pictures in the directory named by the fourth comma-separated field of the camera
 * settings file, as a strip of thumbnails above a large zoomable preview, with delete, share,
 * camera and about menu actions. Creating an ImageAdapter rescans that directory: it prunes stale
 * thumbnails, writes missing ones into a .thumbs subfolder and refills imagePathList, whose
 * indices match the adapter positions. Selecting a thumbnail records selectedIndex and posts a
 * decode of the full file sized to the longer screen side, which is animated in and fitted to the
 * view width by resetImage. Touches go to a double-tap detector first and otherwise to the
 * inherited touch handling.
 */
package com.draronix.bigol.sensorcamera;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.draronix.bigol.SensorCameraPro.R;
import com.draronix.bigol.ui.touch.TouchActivity;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Comparator;

public class GalleryActivity extends TouchActivity {
	
	//Show the gallery images
	private Gallery galleryView;
	private ImageView imageViewMain;
	private String imageDir;
	private String[] imagePathList;
	private ImageAdapter galleryAdapter;
	/**
	 * Index into imagePathList of the image in the main view; -1 means none, which stops touch
	 * handling, sharing and deletion.
	 */
	private int selectedIndex = -1;
	private static final int DIALOG1_KEY = 0;
	private static final int DIALOG2_KEY = 1;
	/**
	 * Longer display side in pixels, used as the decode target for the main preview so it suits
	 * either orientation.
	 */
	private int bitmapPreviewSize;
	/**
	 * Fit-to-width scale from the last resetImage call.
	 */
	private float mMinZoomScale = 1f;
	/**
	 * Holds the last result of resizeBitMapImage; each call resets it to null first.
	 */
	private Bitmap bitMapImage = null;
	private GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;
	private static final int ABOUT_DIALOG = 2;
	
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The loading dialog stays up until the delayed first-image runnable below removes it.
    	showDialog(DIALOG2_KEY);
    	Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
    	if(display.getHeight() > display.getWidth())
    	{
    		bitmapPreviewSize = display.getHeight();
    	}
    	else
    	{
    		bitmapPreviewSize = display.getWidth();
    	}
    	
        super.onCreate(savedInstanceState);
      
        setContentView(R.layout.gallery);
        this.galleryView = (Gallery) findViewById(R.id.galleryView);
		this.imageViewMain = (ImageView)findViewById(R.id.imageViewMain);
        UserData mUserData = new UserData();
        // The settings are one comma-separated line, and at least four fields are needed because
        // the fourth is the image directory.
        String UserSettings=mUserData.ReadSettings(this, "camsettings.dat");
        String[] Conf = UserSettings.split(",");  
        imageDir= Conf[3];
        
        
        this.galleryView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	
	       @Override
	       public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	    	  DisplaySelectedImage(position);
	    	  // Recorded after the display request is posted; the decode itself runs later on the
	    	  // view's queue.
	    	  selectedIndex = position;
	       }
	      });
        
        // Context menu
        registerForContextMenu(galleryView);
        
		// onCreate already runs on the UI thread, so this runnable executes at once, and building
		// the adapter fills imagePathList before the length check below reads it.
		this.runOnUiThread(new Runnable() {
			 public void run() {
				 galleryAdapter = null;
				 galleryAdapter = new ImageAdapter(GalleryActivity.this);
				 galleryView.setAdapter(galleryAdapter);
				 Handler h = new Handler();
				 // The one-second delay lets the gallery lay out before the first image is
				 // selected and drawn; the dialog is removed whether or not any image was found.
				 h.postDelayed(new Runnable() {	
					@Override
					public void run() {
					 if(imagePathList.length > 0)
					 {
						 selectedIndex = 0;
						 // A pause in the meantime has dropped the adapter reference.
						 if (galleryAdapter != null)
							 galleryAdapter.notifyDataSetChanged();
						 DisplaySelectedImage(0);
						 
					 }
					 removeDialog(DIALOG2_KEY);
					}
				}, 1000);
			}
		});
		
		if(imagePathList.length == 0)
		{
			Toast.makeText(this, "No images found.", Toast.LENGTH_LONG).show();
		}
		else
		{

			// The detector exists only when images were found; with none, selectedIndex stays -1
			// and onTouchEvent never reaches it.
			gestureDetector = new GestureDetector(new MyGestureDetector());
		    gestureListener = new View.OnTouchListener() {
		        public boolean onTouch(View v, MotionEvent event) {
		        	return gestureDetector.onTouchEvent(event);
		        }
		    };
		}
	        	
    }
    
    public boolean onKeyDown(int pKeyCode, KeyEvent pEvent) 
    {
    	if(pKeyCode == KeyEvent.KEYCODE_BACK)
    	{
    		// Any failure while invalidating, such as an adapter dropped by onPause, is only
    		// logged, so the return to the camera still happens.
    		try
    		{
    			galleryAdapter.notifyDataSetInvalidated();
    		}
    		catch (Exception e)
    		{
    			e.printStackTrace();
    		}

    		
    	    Intent cameraIntent = new Intent(this, CameraActivity.class);
            startActivity(cameraIntent);
            System.gc();
            finish();
            return true;
    	}
    	return super.onKeyDown(pKeyCode, pEvent);
    }
    
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
           
    	MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.gallery, menu);
		
		return true;
	}

    public float getMinZoomScale() {
		
		return mMinZoomScale;
	}
    
    @Override
    public boolean onTouchEvent(MotionEvent rawEvent) 
    {
    	// With nothing selected the event is reported as unhandled; otherwise the detector
    	// consumes a double tap, any other event goes to the inherited onTouchEvented for the main
    	// view, and the event counts as handled.
    	boolean mGestureStatus = true;
    	if(selectedIndex == -1)
    	{
    		mGestureStatus = false;
    	}
    	else
    	{
	    	if(!gestureDetector.onTouchEvent(rawEvent))
	    	{
	    		onTouchEvented(imageViewMain, rawEvent);	
	    	}
    	}
    	return mGestureStatus;
    }
    
    /**
     * Fits the drawable to the view width and centres it. For a 480x800 view and a 960x720 image
     * the scale is 0.5, giving 480x360, translateX 240-240=0 and translateY 400-180=220.
     */
    public void resetImage(ImageView iv, Drawable draw) 
    {
		// Start off zoom normal
		matrix = new Matrix();
		matrix.setTranslate(1f, 1f);
		mMinZoomScale = 1f;
		
		// Calculate maintain aspect ratio
		float scale = iv.getMeasuredWidth() / (float) draw.getIntrinsicWidth();	
		// Kept so getMinZoomScale reports the fit-to-width scale.
		mMinZoomScale = scale;
		matrix.postScale(scale, scale);
		iv.setImageMatrix(matrix);
	
		// And set so image is centered also.
		float translateX = iv.getMeasuredWidth() / 2.f - draw.getIntrinsicWidth() * scale / 2.f;
		float translateY = iv.getMeasuredHeight() / 2.f - draw.getIntrinsicHeight() * scale / 2.f;
		matrix.postTranslate(translateX, translateY);
	
		iv.setImageMatrix(matrix);
	}  
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
    	switch (item.getItemId()) 
    	{     
		case R.id.deletemenu:
			DeleteSelectedImage();
			return true;
			
	    case R.id.sharemenu:
	    	// Nothing to share when no image is selected.
	    	if (selectedIndex == -1)
	    		return true;
        	Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        	// Shares the raw file through a file URI under the image/jpg type.
        	Uri screenshotUri = Uri.parse("file://"+imagePathList[selectedIndex]);
        	sharingIntent.setType("image/jpg");
        	sharingIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
        	startActivity(Intent.createChooser(sharingIntent, "Share image using"));
        	return true;
			
        case R.id.cameramenu:
        	Intent camIntent = new Intent(this, CameraActivity.class);
            startActivity(camIntent);
            finish();
			return true;
		case R.id.aboutmenugallery:
			showDialog(ABOUT_DIALOG);
			return true;

		default:
			break;

    	}
    	return false;
	}
    
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        ProgressDialog dialog;
        Dialog about;
        switch(id) 
        {
        case DIALOG1_KEY:
            dialog = new ProgressDialog(this);
            dialog.setTitle("Indeterminate");
            dialog.setMessage("Please wait while loading...");
            dialog.setIndeterminate(true);
            dialog.setCancelable(true);
            return dialog;
        // Not cancelable, so the user cannot dismiss it before the delayed runnable in onCreate
        // removes it.
        case DIALOG2_KEY:
            dialog = new ProgressDialog(this);
            dialog.setMessage("Loading images...");
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            return dialog;
        case ABOUT_DIALOG:
        	about = new Dialog(this);
			about.setContentView(R.layout.about);
			about.setTitle("Application Info");
			TextView textViewVer = (TextView) about.findViewById(R.id.textViewVer);

			PackageInfo pInfo = null;
			try {
				pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);

			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			// Built as HTML so the app name renders in bold above the package version name.
			String appInfo = "<b>Sensor Camera</b><br>version " + pInfo.versionName;
			textViewVer.setText(Html.fromHtml(appInfo));
			return about;
        }
        return null;

	
    }
    
	@Override
	protected void onPause() {
		super.onPause();
		// Dropping the adapter here is why the delayed runnable in onCreate checks it for null.
		this.galleryAdapter = null;
	    System.gc();
	}
	
	@Override
	protected void onResume() {
		System.gc();
		super.onResume();
	}	
	
    /**
     * Rebuilds imagePathList from the image directory and returns the matching thumbnail paths,
     * index for index. The ImageAdapter field initializer calls it, so every new adapter rescans
     * the disk.
     */
    private String[] getThumbImagePath()
	{
		String thumbnailDir = this.imageDir + "/" + ".thumbs";
		CheckPictureDir(thumbnailDir);
		
		final File fileDir=new File(this.imageDir);
				
		// Only regular files pass, which keeps the .thumbs folder itself out of both listings.
		FileFilter fileFilter = new FileFilter()  {
							  public boolean accept(File file) {
							    return file.isFile();
							  }
							};				

		File[] imagefiles = fileDir.listFiles(fileFilter);
		// File.compareTo orders by path name, and swapping the operands reverses it, so names that
		// sort later come first.
		Comparator<File> cmprt = new Comparator<File>() {

			@Override
			public int compare(File lhs, File rhs) {
				return rhs.compareTo(lhs);
			}
		};

		// Sort the files by path in reverse order
		Arrays.sort(imagefiles, cmprt);

		String[] mThumbImageList = new String[imagefiles.length];
		imagePathList = new String[imagefiles.length];
		File fileTthumbDir=new File(thumbnailDir);
		
		//Make sure that there is no unncessary thumbnails.
		//Refer the Main Image Directory and check if the file still exists else delete the thumbnails.
		File[] fileTthumbImages = fileTthumbDir.listFiles(fileFilter);
		// A thumbnail whose full-size file is gone, such as one removed by DeleteSelectedImage, is
		// deleted here.
		for (int i=0;i<fileTthumbImages.length;i++) 
		{
			File mainImgfile =  new File(this.imageDir + "/" + fileTthumbImages[i].getName()); 
			if(!mainImgfile.exists())
			{
				fileTthumbImages[i].delete();
			}
		}
		
		for (int i=0;i<imagefiles.length;i++) 
		{
			String thumbFpath = thumbnailDir + "/" + imagefiles[i].getName();
			imagePathList[i]=imagefiles[i].getPath();
		
			File fileTthumb =  new File(thumbFpath);      
			if(!fileTthumb.exists())
			{
				// Missing thumbnails are decoded near 200 pixels and saved as JPEG at quality 75
				// under the same file name.
				Bitmap bMap = resizeBitMapImage(imagefiles[i].getPath(), 200, 200);
				//Save the bitmap into the location
				FileOutputStream out;
				// An undecodable file gets no thumbnail file.
				if (bMap != null) try {
					out = new FileOutputStream(thumbFpath);
					bMap.compress(Bitmap.CompressFormat.JPEG, 75, out);
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// The path is recorded even when no thumbnail could be written, keeping both arrays
			// aligned.
			mThumbImageList[i] = thumbFpath;
		}
		
		return mThumbImageList;
	}
	
	private void CheckPictureDir(String path)
	{
		File file =  new File(path);      
		if(!file.exists())
		{
			if (!file.mkdirs())
			{
				Log.e("SensorCamera", "Error creating:" + path);
			}
		}
	}
	
	/**
	 * Decodes a file subsampled by a power of two toward the target size, returning null if
	 * decoding throws.
	 */
	private Bitmap resizeBitMapImage(String filePath, int targetWidth,int targetHeight) 
	{
		bitMapImage = null;		
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inTempStorage = new byte[128];
	    // The first pass reads only the image dimensions into options.
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(filePath, options);

	    double sampleSize = 0;
	    // Scales by whichever side is farther from its target. For a 3264x2448 file and a 200x200
	    // target, the width differs by 3064 against 2248, so the ratio is 3264/200=16 by integer
	    // division; rounding keeps 16, giving about 204x153.
	    Boolean scaleByHeight = Math.abs(options.outHeight - targetHeight) >= Math
	            .abs(options.outWidth - targetWidth);
	    if (options.outHeight * options.outWidth * 2 >= 1638) {
	        sampleSize = scaleByHeight ? options.outHeight / targetHeight
	                : options.outWidth / targetWidth;
	        // Rounds down to a power of two; a ratio of 0, for an image smaller than the target,
	        // yields 0, which BitmapFactory treats as no subsampling.
	        sampleSize = (int) Math.pow(2d, Math.floor(Math.log(sampleSize)
	                / Math.log(2d)));
	    }
	    
	    try
	    {
		    // Do the actual decoding
		    options.inTempStorage = new byte[16 * 1024];
		    options.inJustDecodeBounds = false;
		    options.inSampleSize = (int) sampleSize;
		    bitMapImage = BitmapFactory.decodeFile(filePath, options);
	    }
	    catch(Exception ex)
	    {
	    }		
		return bitMapImage;
	}
	
	//Display the image.
	private void DisplaySelectedImage(final int position)
	{
		imageViewMain.post(new Runnable() {	
 			public void run() {
						 
 				// Runs inside a post on the view, so the measured sizes read below belong to a
 				// laid-out view.
 				Bitmap bm = resizeBitMapImage(imagePathList[position], bitmapPreviewSize, bitmapPreviewSize);
 				imageViewMain.setImageBitmap(bm);
 				AnimationSet anmSet = new AnimationSet(true);
 				ScaleAnimation scalsAnim = new ScaleAnimation(0.2f, 1f, 0.2f, 1f);
 				int screenWidth = imageViewMain.getMeasuredWidth();
 				int screenHeight = imageViewMain.getMeasuredHeight();
 				//fromX, toX, fromY, toY
 				TranslateAnimation moveAnim = new TranslateAnimation(screenWidth/2 - screenWidth * 0.2f/2, 0, screenHeight, screenHeight/90);
 				scalsAnim.setDuration(240);
 				moveAnim.setDuration(240);				        
 				anmSet.addAnimation(scalsAnim);
 				anmSet.addAnimation(moveAnim);
 				imageViewMain.startAnimation(anmSet);
 				// Fits and centres the new drawable after the animation starts.
 				resetImage(imageViewMain, imageViewMain.getDrawable());
 				System.gc();										
						
				}
			});	
	}
	
	/**
	 * Deletes the selected file, then builds a new adapter, whose rescan refreshes imagePathList
	 * and prunes the orphaned thumbnail.
	 */
	private void DeleteSelectedImage()
	{
		if(selectedIndex != -1)
    	{
	        File mainImgfile =  new File(imagePathList[selectedIndex]);   
	        if(mainImgfile.exists())
	        {
	        	mainImgfile.delete();
	        	Toast.makeText(this, "Image Deleted.", Toast.LENGTH_SHORT).show();	        	
	        	this.galleryAdapter = null;
	        	this.galleryAdapter = new ImageAdapter(this);
	        	galleryView.setAdapter(galleryAdapter);	

				 if(imagePathList.length > 0)
				 {
					 // If the last item was deleted, the index now equals the new length and moves
					 // back one: deleting index 4 of 5 leaves 4 images and selects index 3.
					 if(selectedIndex == imagePathList.length)
					 {
						 selectedIndex = imagePathList.length - 1;
					 }
					 
					 DisplaySelectedImage(selectedIndex);
					 galleryView.setSelection(selectedIndex, true);
				 }
				 else if(imagePathList.length == 0)
				 {
					 // With no images left, nothing is selected and a blank placeholder is shown.
					 selectedIndex = -1;
					 imageViewMain.setImageResource(R.drawable.blank);
				 }				 				 
	        }
    	}
	}
	
	
    /**
     * Adapter over the thumbnail paths; positions serve as both item values and IDs.
     */
    public class ImageAdapter extends BaseAdapter {
        public ImageAdapter(Context c) {
            mContext = c;
            TypedArray a = obtainStyledAttributes(R.styleable.Gallery1);
            mGalleryItemBackground = a.getResourceId(0, 0);
            a.recycle();
        }
        
        @Override
        public int getCount() {
            return mThumbPathList.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
           
        	// A new view is built and its thumbnail decoded on each call, without reusing
        	// convertView.
        	ImageView i = new ImageView(mContext);
        	
        	Bitmap bitMapImage = BitmapFactory.decodeFile(mThumbPathList[position]);
    		int screenWidth = galleryView.getMeasuredWidth();

            i.setImageBitmap(bitMapImage);
            i.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // Each cell is a third of the gallery width at a 4:3 ratio, so a width of 480 gives
            // 160x120.
            i.setLayoutParams(new Gallery.LayoutParams(screenWidth / 3, (int) ((screenWidth * .75) / 3)));
            i.setBackgroundResource(mGalleryItemBackground);
            return i;
        }
           
        private Context mContext;
            
        /**
         * Field initializers run before the constructor body, so the directory scan happens as
         * soon as the adapter is created.
         */
        private String[] mThumbPathList = getThumbImagePath();
        
        int mGalleryItemBackground;
    }
    
    
    
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener
	{
		  @Override
		  public boolean onDoubleTap(MotionEvent e) {
			  resetImage(imageViewMain, imageViewMain.getDrawable());
			  return true;
		    }
	 }    
}
