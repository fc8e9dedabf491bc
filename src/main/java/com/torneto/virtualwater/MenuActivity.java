/*
 * Runs the app's main menu: it loads WaterSettings from the "VirtualWater_shared" preferences,
 * hides six menu buttons and then slides them in, and sends button taps to the game, settings,
 * instructions dialog and social links. Each onResume reloads the settings, fills the four
 * otherapps views through PromoManager, shows the instructions dialog on the first run and makes
 * sure a background thread is running. Every five seconds that thread posts a shake animation onto
 * a random visible promo view. drinkWater places an occasional rating prompt in front of the game,
 * using the rated and rateTime settings. The resumed flag, set in onResume and cleared in onPause,
 * keeps animation callbacks and the shake from touching views while the menu is not in front.
 */
package com.torneto.virtualwater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.torneto.virtualwater.promo.PromoManager;
import com.torneto.virtualwater.promo.SocialLinks;

import java.util.Random;

public class MenuActivity extends Activity
{
	private LinearLayout buttonStart, buttonSettings, buttonInfo, buttonFacebook, buttonTwitter
	, buttonMoreApps
			;
	private Animation slideInAnimation;
	private Animation slideOutAnimation;
	private WaterSettings prefs;
	AlertDialog rateDialog;

	/**
	 * True only between onResume and onPause; the animation listeners and the posted shake
	 * runnable check it before changing views.
	 */
	boolean resumed;

	SocialLinks socialLinks;	
	
	Resources resources;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Kept so the runnable posted by VibrationThread can look up views on this activity.
		activity = this;
		resources = getResources();
		
		setContentView(R.layout.mainmenu_view);

		
		prefs = new WaterSettings(getResources());
		prefs.load(this.getSharedPreferences("VirtualWater_shared", MODE_PRIVATE), getResources());
		
		buttonStart = findViewById(R.id.button_start);
		buttonSettings = findViewById(R.id.button_settings);
		buttonInfo = findViewById(R.id.button_info);
		buttonFacebook = findViewById(R.id.button_facebook);
		buttonTwitter = findViewById(R.id.button_twitter);
		buttonMoreApps = findViewById(R.id.button_moreapps);
		
		slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.slidein);		
		// These values replace the ones from the animation XML: each group waits 500 ms and then
		// slides for 700 ms.
		slideInAnimation.setStartOffset(500);
		slideInAnimation.setDuration(700);
		slideInAnimation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
				// The buttons stay invisible from onCreate until their animation actually starts,
				// and they only appear if the menu is still in front at that moment.
				if (resumed)
				{
					LogUtil.log("animation started. visable");
					buttonStart.setVisibility(View.VISIBLE);
					buttonInfo.setVisibility(View.VISIBLE);
					buttonTwitter.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				LogUtil.log("animation ended");
			}

		});
		

		slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slideout);		
		slideOutAnimation.setStartOffset(500);
		slideOutAnimation.setDuration(700);
		slideOutAnimation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
				if (resumed)				
				{
					LogUtil.log("animation started. visable");
					buttonSettings.setVisibility(View.VISIBLE);
					buttonFacebook.setVisibility(View.VISIBLE);
					buttonMoreApps.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				LogUtil.log("animation ended");
			}

		});

		socialLinks = SocialLinks.getInstance(this);
		
		// Hidden here so they don't show in their final place before the slide-in begins.
		buttonStart.setVisibility(View.INVISIBLE);
		buttonSettings.setVisibility(View.INVISIBLE);
		buttonInfo.setVisibility(View.INVISIBLE);
		buttonFacebook.setVisibility(View.INVISIBLE);
		buttonTwitter.setVisibility(View.INVISIBLE);
		buttonMoreApps.setVisibility(View.INVISIBLE);
		
	}

	

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Uses the same API check as the thread start in onResume, so the thread is only stopped
		// where it could have been started.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{		
			// The flag is cleared before the interrupt: the interrupt wakes the thread's sleep,
			// the exception is caught, and the loop then exits because of the flag.
			keepRunning = false;
			if (vibrationThread != null)
			{
				vibrationThread.interrupt();
				vibrationThread = null;
			}			
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		resumed = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		resumed = true;
		// Reloaded on every resume because SettingsActivity writes the same preferences while this
		// menu is paused.
		this.prefs.load(this.getSharedPreferences("VirtualWater_shared", MODE_PRIVATE), resources);
		
		PromoManager.init(this,otherAppIds);
		PromoManager.showPromos(this);
		
		LogUtil.log("onResume. starting animation");
	
		getIntent().getExtras();

		// firstTime is cleared and saved before the dialog opens, so the instructions show
		// automatically only once.
		if (prefs.firstTime)
		{
			prefs.firstTime = false;
			prefs.save(this.getSharedPreferences("VirtualWater_shared", MODE_PRIVATE).edit());
			showInstructionsDialog();
		}

		startMenuAnimations();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			// The null check keeps a single thread across repeated resumes; onDestroy clears the
			// field once the thread is stopped.
			if (vibrationThread == null)
			{
				vibrationThread = new VibrationThread();
				vibrationThread.start();
			}
		}
	}



	private void startMenuAnimations()
	{
		// menuAnimated belongs to this instance, so the slide-in plays once per activity instance
		// and later resumes leave the buttons as they are.
		if (!menuAnimated)
		{
			buttonStart.setVisibility(View.INVISIBLE);
			buttonSettings.setVisibility(View.INVISIBLE);
			buttonInfo.setVisibility(View.INVISIBLE);
			buttonFacebook.setVisibility(View.INVISIBLE);
			buttonTwitter.setVisibility(View.INVISIBLE);
			buttonMoreApps.setVisibility(View.INVISIBLE);
			
			// Three buttons share slideInAnimation and the other three share slideOutAnimation, so
			// each group's listener controls which buttons become visible.
			buttonStart.startAnimation(slideInAnimation);
			buttonInfo.startAnimation(slideInAnimation);
			buttonTwitter.startAnimation(slideInAnimation);
			
			buttonSettings.startAnimation(slideOutAnimation);
			buttonFacebook.startAnimation(slideOutAnimation);
			buttonMoreApps.startAnimation(slideOutAnimation);
			
			
			menuAnimated = true;
		}
	}

	private void showInstructionsDialog()
	{
		new AlertDialog.Builder(this)
				.setMessage(R.string.onstart_dialog_msg)
				.setTitle(R.string.instructions)
				.setIcon(R.mipmap.ic_launcher)
				.setNegativeButton(R.string.video,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,
									int whichButton)
							{
								Intent videoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=XSSGFVLHong"));
								startActivity(videoIntent);
							}
						})
				.setPositiveButton(R.string.ok, null).create()
				.show();
	}

	public void onButtonMoreApps(View view){
		socialLinks.showMoreApps(this,"TorneTo");
	}
	
	public void onButtonTwitter(View view){
		SocialLinks.openTwitter(this);
	}
	
	/**
	 * Tries the intent from SocialLinks first; if no activity can handle it, the page address is
	 * opened with a plain ACTION_VIEW instead.
	 */
	public void onButtonFacebook(View view){
		try{
			Intent intent = SocialLinks.getFacebookIntent(this.getPackageManager(), resources.getString(R.string.facebook_www), resources.getString(R.string.facebook_pageID));
			startActivity(intent);
		}
		catch(ActivityNotFoundException e){
			Uri uri = Uri.parse(resources.getString(R.string.facebook_www));
			Intent intent = new Intent(Intent.ACTION_VIEW,uri);
			startActivity(intent);
		}
	
	}
	
	public void onButtonSettings(View view){
		Intent i = new Intent(this,SettingsActivity.class);
		startActivity(i);		
	}
	
	MenuActivity activity;
	boolean menuAnimated = false;
	
	public void onButtonInstructions(View view){
		showInstructionsDialog();
	}
	

	/**
	 * Starts the game, but may show the rating prompt instead. Trace: on the first tap rateTime is
	 * 0, so it becomes 1 and the game starts. On the next tap the time since 1 is far more than a
	 * day, so rateTime is set to now and the prompt is shown.
	 */
	public void drinkWater(View view)
	{
		// Until the app is rated, ask for a rating at most once a day
		if (!prefs.rated)
		{
			// A rateTime of 0 means the game was never started, so no prompt is shown yet.
			if (prefs.rateTime != 0)
			{
				long diff = System.currentTimeMillis() - prefs.rateTime;
				// 24*60*60*1000 = 86,400,000 ms, one day; the long suffix keeps the multiplication
				// in long.
				if (diff > 24 * 60 * 60 * 1000L)
				{
					prefs.rateTime = System.currentTimeMillis();
					prefs.save(this.getSharedPreferences("VirtualWater_shared", MODE_PRIVATE).edit());
					showRateDialog();
					return;
				}
			} 

		}

		// Marks that the game has been started at least once, which turns on the daily check above
		// for later taps.
		if (prefs.rateTime == 0)
		{
			prefs.rateTime = 1;
			prefs.save(this.getSharedPreferences("VirtualWater_shared", MODE_PRIVATE).edit());						
		}		
				
		Intent startGame = new Intent(this, MainActivity.class);
		startActivity(startGame);
	}
	
	public void showRateDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		LayoutInflater inflater = LayoutInflater.from(this);
		View layout = inflater.inflate(R.layout.rate_layout, null);
		
		builder.setTitle(R.string.app_name);
		builder.setIcon(R.mipmap.ic_launcher_round);
			
		builder.setView(layout);

		builder.setPositiveButton(R.string.rate_ok, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// rated is saved before the store page opens, so drinkWater never prompts again.
				prefs.rated = true;
				prefs.save(MenuActivity.this.getSharedPreferences(
						"VirtualWater_shared", MODE_PRIVATE).edit());				
				
				socialLinks.openAppPage(MenuActivity.this,PromoManager.getPackageName(313),PromoManager.getAltPackageName(313));
				
			}
		});

		builder.setNegativeButton(R.string.rate_later, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Goes back through drinkWater; rateTime was just set to the current time, so the
				// one-day check fails and the game starts.
				drinkWater(null);				
			}
		});
		
		rateDialog = builder.create();
		rateDialog.show();	
	}	
	
	/**
	 * Loops until keepRunning is false: it sleeps five seconds and then posts a shake onto the UI
	 * thread.
	 */
	public class VibrationThread extends Thread
	{
		@Override
		public void run()
		{
			// Set on each start, so a thread created after an earlier onDestroy still runs.
			keepRunning = true;
			while (keepRunning)
			{
				try
				{
					// Every exception, including the InterruptedException raised by onDestroy's
					// interrupt, is swallowed, and the loop goes back to checking keepRunning.
					Thread.sleep(5000);
					// The handler is created while the activity is built on the main thread, so
					// this runnable runs on the UI thread and may touch views.
					handler.post(new Runnable()
					{

						@Override
						public void run()
						{
							if (resumed)
							{
								// Picks an index from 0 to 3 in the four promo ids.
								int id = new Random().nextInt(otherAppIds.length);

								View v = activity.findViewById(otherAppIds[id]);
								if (v != null)
								{
									// Only views that are currently shown are shaken; hidden promo
									// slots are skipped.
									if (v.getVisibility() == View.VISIBLE)
									{
										v.startAnimation(AnimationUtils.loadAnimation(MenuActivity.this, R.anim.other_games_vibration));

									}
								} 
							}							
						}
					});

				}
				catch (Exception e)
				{
				}
			}
		}
	}	
	
	Handler handler = new Handler();
	VibrationThread vibrationThread;
	private boolean keepRunning = true;
	
    /**
     * These four view ids are passed to PromoManager in onResume and are also sampled by
     * VibrationThread.
     */
    private final int[] otherAppIds = new int[]
			{
	R.id.otherapps_1,
	R.id.otherapps_2,
	R.id.otherapps_3,
	R.id.otherapps_4

			};
	
	
}
