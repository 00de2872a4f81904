/*
 * Shows a static help layout with menu entries that open the composition and example screens or
 * return to the camera. Each of those routes, and the Back key, starts the target activity and
 * finishes this one.
 */
package com.draronix.bigol.sensorcamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.draronix.bigol.SensorCameraPro.R;

public class HelpActivity extends Activity {
	
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.help);  
    }

    public boolean onKeyDown(int pKeyCode, KeyEvent pEvent) 
    {
    	if(pKeyCode == KeyEvent.KEYCODE_BACK)
    	{
	        // Back goes to a fresh CameraActivity rather than the previous screen.
	        Intent intent = new Intent(this, CameraActivity.class);
	        startActivity(intent);
	        System.gc();
	        finish();
	        return true;
    	}
    	return super.onKeyDown(pKeyCode, pEvent);
    }    
        
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item IDs 0 to 2 set here are the cases matched in onOptionsItemSelected.
		menu.add(0, 0, 0, "Composition");
		menu.add(0, 1, 1, "Classic Example");
		menu.add(0, 2, 2, "Back");
			
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
        switch (item.getItemId()) {
        case 0:
        	Intent intent1 = new Intent(this, CompositionActivity.class);
    		startActivity(intent1);
    		finish();
            return true;
        case 1:
        	Intent intent2 = new Intent(this, Example1Activity.class);
    		startActivity(intent2);
    		finish();
            return true;
        case 2:
        	Intent intentBack = new Intent(this, CameraActivity.class);
            startActivity(intentBack);
            System.gc();
            finish();
            return true;                	
		// Any other item shows a toast and is left unhandled.
		default:
	    	Toast.makeText(this, "Default", Toast.LENGTH_SHORT).show();
			return false;
        }
        
  	}
}
