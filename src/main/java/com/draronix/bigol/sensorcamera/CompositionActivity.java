/*
 * Shows the composition layout as a static screen; Back opens HelpActivity and closes this screen,
 * while every other key, Menu included, gets the default Activity handling.
 */
package com.draronix.bigol.sensorcamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.draronix.bigol.SensorCameraPro.R;

public class CompositionActivity extends Activity {
	
	@Override
 	 public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
   		setContentView(R.layout.compostition);		
	}
	@Override
	public boolean onKeyDown(int pKeyCode, KeyEvent pEvent) {
		// Stays true only for Back, marking the key as consumed so the default Back handling does
		// not run as well.
		boolean retVal = true;
		
		if (pKeyCode != KeyEvent.KEYCODE_MENU) { 
		    if (pKeyCode == KeyEvent.KEYCODE_BACK) {
		    	Intent intent = new Intent(this,	HelpActivity.class);
		    	startActivity(intent);
		    	System.gc();
		    	finish();
		    } else {
		            retVal = super.onKeyDown(pKeyCode, pEvent);
		    }
		} else {
		    retVal = super.onKeyDown(pKeyCode, pEvent);
		}
		return retVal;
	}
}
