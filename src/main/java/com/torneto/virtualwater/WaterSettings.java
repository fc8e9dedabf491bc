/*
 * Holds the app's user settings in public fields and copies them to and from SharedPreferences
 * under fixed string keys. The constructor seeds bubbleInterval from an integer resource, load
 * overwrites every field and falls back to that same default for missing keys, and save writes
 * every field back and commits.
 */
package com.torneto.virtualwater;

import android.content.SharedPreferences;
import android.content.res.Resources;

public class WaterSettings {

	public boolean rated = false;
	public boolean soundOff = false;
	public boolean firstTime;
	public long rateTime;
	public int bubbleInterval;

	public WaterSettings( Resources res ) {
		this.bubbleInterval = res.getInteger( R.integer.virtualwater_bubbles_interval_default );
	}

	public boolean load( SharedPreferences settings, Resources res ) {
		this.rated = settings.getBoolean( "VirtualWater.rated", false );
		this.soundOff = settings.getBoolean( "VirtualWater.soundOff", false );
		// Defaults to true, so a device with no saved settings counts as a first run.
		this.firstTime = settings.getBoolean( "VirtualWater.firstTime", true );
		this.rateTime = settings.getLong( "VirtualWater.rateTime", 0 );
		// Load and save must use the identical key "VirtualWater.buubleInterval", or the saved
		// value is never read back.
		this.bubbleInterval = settings.getInt( "VirtualWater.buubleInterval", res.getInteger( R.integer.virtualwater_bubbles_interval_default ) );
		return true;
	}
	
	public void save( SharedPreferences.Editor editor ) {
		editor.putBoolean( "VirtualWater.rated", this.rated );
		editor.putBoolean( "VirtualWater.soundOff", this.soundOff );
		editor.putBoolean( "VirtualWater.firstTime", this.firstTime );
		editor.putLong( "VirtualWater.rateTime", this.rateTime );
		editor.putInt( "VirtualWater.buubleInterval", this.bubbleInterval );
		
		// commit writes the values before returning.
		editor.commit();
	}
}
