/*
 * Decides at launch whether consent must be asked. If the consent key already exists in its
 * private preferences, the menu opens at once. Otherwise a non-cancelable dialog stores agree as
 * true and disagree as false, then opens the menu. The static helpers let other screens test
 * whether an answer exists and delete it, so the next launch asks again.
 */
package com.torneto.virtualwater.gdpr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.torneto.virtualwater.MenuActivity;
import com.torneto.virtualwater.R;

/**
 * The app's entry point. Asks for consent while no answer is stored, then opens the menu.
 */
public class GDPRCheckActivity extends Activity
{
	private static final String PREFS = "VirtualWater_consent";
	private static final String KEY_CONSENT = "consent";

	private static SharedPreferences prefs(Context ctx)
	{
		return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * True when an answer is stored, so there is one to change.
	 */
	public static boolean shouldShowConsentButton(Context ctx)
	{
		// Only the key's presence counts, not its value, so a stored disagreement also counts as
		// answered.
		return prefs(ctx).contains(KEY_CONSENT);
	}

	/**
	 * Removes the stored answer, so the next start asks again.
	 */
	public static void resetConsent(Context ctx)
	{
		// commit writes synchronously, so the answer is gone before a restarted launch reads it.
		prefs(ctx).edit().remove(KEY_CONSENT).commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (shouldShowConsentButton(this))
		{
			openMenu();
			return;
		}
		DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Any button other than the positive one stores false.
				prefs(GDPRCheckActivity.this).edit()
						.putBoolean(KEY_CONSENT, which == DialogInterface.BUTTON_POSITIVE).commit();
				openMenu();
			}
		};
		new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setMessage(R.string.consent_msg)
				.setCancelable(false)
				.setPositiveButton(R.string.consent_agree, answer)
				.setNegativeButton(R.string.consent_disagree, answer)
				.show();
	}

	private void openMenu()
	{
		startActivity(new Intent(this, MenuActivity.class));
		finish();
	}
}
