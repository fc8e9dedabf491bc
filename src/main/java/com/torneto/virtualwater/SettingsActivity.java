/*
 * Lets the user set how often bubbles appear with a seek bar and turn sound on or off, and saves
 * both into WaterSettings in the "VirtualWater_shared" preferences when the user leaves with Back
 * or the Done button. onCreate loads the saved values and converts the stored bubble interval back
 * into a seek bar position, the reverse of the conversion in savePrefs. When GDPRCheckActivity
 * asks for it, a consent button is shown that clears consent and relaunches the app. onResume
 * fills eight promo buttons through PromoManager.
 */
package com.torneto.virtualwater;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.torneto.virtualwater.promo.PromoManager;
import com.torneto.virtualwater.gdpr.GDPRCheckActivity;

public class SettingsActivity extends Activity
{
	private SeekBar bubblesSeekBar;
	private CheckBox soundCheckBox;
	private WaterSettings prefs;
	
	private Resources resources;

	private Button consentButton;

	/**
	 * Converts the seek bar into an interval: base + (max-progress)*range/max, using integer
	 * division. For example, with max 100, full progress gives base, and progress 25 gives base +
	 * 75*range/100.
	 */
	private void savePrefs(){
		int max = bubblesSeekBar.getMax();
		int progress = bubblesSeekBar.getProgress();
		// A higher seek bar value means a shorter interval between bubbles
		prefs.bubbleInterval = resources.getInteger(R.integer.virtualwater_bubbless_interval_base)
				+(max-progress)*resources.getInteger(R.integer.virtualwater_bubbles_interval_range)/max;
		// The checkbox means sound is on, while the setting stores the opposite.
		prefs.soundOff = !soundCheckBox.isChecked();
		prefs.save(this.getSharedPreferences("VirtualWater_shared", MODE_PRIVATE).edit());
	}
	
	@Override
	public void onBackPressed()
	{
		savePrefs();
		super.onBackPressed();
	}

	public void onButtonDone(View v){
		savePrefs();
		this.finish();		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		resources = getResources();
		
		setContentView(R.layout.settings_view);
		
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
		
		bubblesSeekBar = findViewById(R.id.bubbles_count_seekBar);
		soundCheckBox = findViewById(R.id.soundenabled_checkBox);
		if (prefs == null) prefs = new WaterSettings(resources);

		prefs.load(this.getSharedPreferences("VirtualWater_shared", MODE_PRIVATE), getResources());

		consentButton = findViewById(R.id.button_consent);
		if(GDPRCheckActivity.shouldShowConsentButton(this)) {
			consentButton.setVisibility(View.VISIBLE);
			consentButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					GDPRCheckActivity.resetConsent(SettingsActivity.this);
					// Restart the app so the consent check runs again
					Intent restartIntent = SettingsActivity.this.getBaseContext().getPackageManager().getLaunchIntentForPackage(SettingsActivity.this.getBaseContext().getPackageName());
					// FLAG_ACTIVITY_CLEAR_TOP lets the launch activity come up again, so the
					// consent check runs afresh.
					restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					SettingsActivity.this.finish();
					SettingsActivity.this.startActivity(restartIntent);
				}
			});
		}


		// Reverses savePrefs: progress = max - (interval-base)*max/range. An interval equal to
		// base gives max. Because of integer division, the round trip may be off by one step.
		int max = bubblesSeekBar.getMax();
		int progress
				= max-(prefs.bubbleInterval-resources.getInteger(R.integer.virtualwater_bubbless_interval_base))
				*max/
				resources.getInteger(R.integer.virtualwater_bubbles_interval_range);

		// Clamped because a stored interval below base or above base+range would give a position
		// outside 0..max.
		if (progress<0) progress = 0;
		if (progress>max) progress = max;
		bubblesSeekBar.setProgress(progress);
		
		soundCheckBox.setChecked(!prefs.soundOff);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		PromoManager.init(this,new int[]{
				R.id.settings_othergames_button_0,
				R.id.settings_othergames_button_1,
				R.id.settings_othergames_button_2,
				R.id.settings_othergames_button_3,
				R.id.settings_othergames_button_4,
				R.id.settings_othergames_button_5,
				R.id.settings_othergames_button_6,
				R.id.settings_othergames_button_7,
				
		});

		PromoManager.showPromos(this);

		PromoManager.showPromos(this);		
	}
}
