/*
 * Checks the launch flow around consent under Robolectric. The first launch shows the dialog and
 * records the answer. A second launch goes straight to the menu. The settings screen's consent
 * button appears only once an answer exists, and clears it.
 */
package com.torneto.virtualwater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.torneto.virtualwater.gdpr.GDPRCheckActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private Intent launchIntent() {
        // Supplies the launcher action and category an activity receives on a real start.
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    @Test
    public void launcherAsksConsentOnceThenOpensMenu() {
        GDPRCheckActivity first = Robolectric.buildActivity(GDPRCheckActivity.class, launchIntent()).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // While the dialog is up, no answer is stored yet.
        assertFalse(GDPRCheckActivity.shouldShowConsentButton(context));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog's click handling is posted to the main looper, so it is idled before reading
        // the started activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MenuActivity.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());
        assertTrue(GDPRCheckActivity.shouldShowConsentButton(context));

        GDPRCheckActivity second = Robolectric.buildActivity(GDPRCheckActivity.class, launchIntent()).setup().get();
        // The latest dialog is still the first one, which shows the second launch opened none.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        assertEquals(MenuActivity.class.getName(),
                shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsConsentButtonClearsAnswerAndRestartsApp() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.GONE, settings.findViewById(R.id.button_consent).getVisibility());

        // Storing false is enough: the button depends on the key being present, not on agreement.
        context.getSharedPreferences("VirtualWater_consent", 0).edit().putBoolean("consent", false).commit();
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View consent = settings.findViewById(R.id.button_consent);
        assertEquals(View.VISIBLE, consent.getVisibility());

        // The click removes the answer, finishes settings and starts the consent check again.
        consent.performClick();
        assertFalse(GDPRCheckActivity.shouldShowConsentButton(context));
        assertTrue(settings.isFinishing());
        assertEquals(GDPRCheckActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
