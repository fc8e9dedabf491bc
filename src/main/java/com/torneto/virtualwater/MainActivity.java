/*
 * Runs the game screen. onCreate links the water view back to this activity and hands it settings
 * loaded from the shared preferences. onResume and onPause pair registering the view as
 * accelerometer listener with loading and releasing its sounds. The view ends the screen through
 * onBottleEmpty.
 */
package com.torneto.virtualwater;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;

/**
 * Game screen: holds the WaterSurfaceView, feeds it the accelerometer and closes once the bottle
 * has been drunk.
 */
public class MainActivity extends Activity
{
	private WaterSurfaceView waterView;
	private SensorManager sensorManager;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_view);

		waterView = findViewById(R.id.water_view);
		// The view is given this activity so it can call onBottleEmpty once the bottle is drunk.
		waterView.activity = this;

		WaterSettings prefs = new WaterSettings(getResources());
		// These are the preferences the settings screen writes, so saved changes apply the next
		// time this screen is created.
		prefs.load(this.getSharedPreferences("VirtualWater_shared", MODE_PRIVATE), getResources());
		waterView.applySettings(prefs);

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		sensorManager.registerListener(waterView,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
		waterView.loadSounds();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Unregistering stops sensor callbacks while the screen is hidden; sounds freed here are
		// loaded again in onResume.
		sensorManager.unregisterListener(waterView);
		waterView.releasePlayers();
	}

	/**
	 * Called from the render thread once the bottle is empty: back to the menu.
	 */
	public void onBottleEmpty()
	{
		// finish is posted to the UI thread because the caller is the render thread.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				finish();
			}
		});
	}
}
