/*
 * Exercises MenuActivity and SettingsActivity under Robolectric: the button slide-in, the promo
 * slots and their rotation, the periodic wobble, the instructions dialog, the rating prompt,
 * social and store links, and the settings round trip. Helpers fake installed packages, preset the
 * rotation state in shared preferences and check that each promo slot is visible with the expected
 * icon. Robolectric resets preferences and packages between tests, so no test depends on another.
 */
package com.torneto.virtualwater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * The six menu buttons, all hidden at first and shown by the slide-in.
     */
    private static final int[] BUTTONS = {R.id.button_start, R.id.button_settings, R.id.button_info,
            R.id.button_facebook, R.id.button_twitter, R.id.button_moreapps};
    /**
     * Four promo slots on the menu and eight on the settings screen.
     */
    private static final int[] PROMOS = {R.id.otherapps_1, R.id.otherapps_2, R.id.otherapps_3, R.id.otherapps_4};
    private static final int[] SETTINGS_PROMOS = {R.id.settings_othergames_button_0, R.id.settings_othergames_button_1,
            R.id.settings_othergames_button_2, R.id.settings_othergames_button_3, R.id.settings_othergames_button_4,
            R.id.settings_othergames_button_5, R.id.settings_othergames_button_6, R.id.settings_othergames_button_7};

    static void install(String packageName) {
        // A bare PackageInfo is enough: installed checks only ask whether the package is known.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static void assertPromos(Activity screen, int[] slots, int... icons) {
        for (int i = 0; i < slots.length; i++) {
            ImageView slot = screen.findViewById(slots[i]);
            assertEquals(View.VISIBLE, slot.getVisibility());
            // getCreatedFromResId tells which drawable resource the slot shows.
            assertEquals(icons[i], shadowOf(slot.getDrawable()).getCreatedFromResId());
        }
    }

    private static void assertGameStarted(MenuActivity menu) {
        assertEquals(MainActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Presets the stored rotation: the last rotation time, age milliseconds ago, and the index it
     * was at.
     */
    private static void rotation(long age, int index) {
        RuntimeEnvironment.getApplication().getSharedPreferences("beerinphone.shared.name", 0).edit()
                .putLong("cockroachesinphone.othergamesrotationtime", System.currentTimeMillis() - age)
                .putInt("cockroachesinphone.othergamesrotationindex", index).commit();
    }

    @Test
    public void menuSlidesInButtonsAndPromotesAppsNotInstalled() throws Exception {
        // An installed app is skipped, so the slots show the first, third, fourth and fifth apps
        // of the rotation.
        install("com.apps4you.lighter"); // 305, second in the rotation
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // Right after setup the buttons are invisible; 800 ms of main-looper time lets the
        // slide-in finish.
        for (int id : BUTTONS) assertEquals(View.INVISIBLE, menu.findViewById(id).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        for (int id : BUTTONS) assertEquals(View.VISIBLE, menu.findViewById(id).getVisibility());

        assertPromos(menu, PROMOS, R.drawable.apps_210, R.drawable.apps_307, R.drawable.apps_312, R.drawable.apps_1);
    }

    @Test
    public void promosRotateEveryTwoMinutesAndWrapAround() {
        // Three minutes is past the two-minute period: index 0 becomes 3, so the slots start at
        // the fourth app.
        rotation(3 * 60 * 1000, 0); // moves on by three, one less than the slots
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        assertPromos(menu, PROMOS, R.drawable.apps_312, R.drawable.apps_1, R.drawable.apps_300, R.drawable.apps_306);

        // Index 11 is two from the end, so the last two slots wrap round to the first two apps.
        rotation(60 * 1000, 11); // not yet moved on; the walk wraps past the last app
        menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        assertPromos(menu, PROMOS, R.drawable.apps_304, R.drawable.apps_308, R.drawable.apps_210, R.drawable.apps_305);

        // 11 plus 3 passes the end, and the slots start again from index 0.
        rotation(3 * 60 * 1000, 11); // moving on past the last app starts over
        menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        assertPromos(menu, PROMOS, R.drawable.apps_210, R.drawable.apps_305, R.drawable.apps_307, R.drawable.apps_312);
    }

    @Test
    public void aVisiblePromoWobblesEveryFiveSeconds() throws Exception {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // After 5.3 s one more main-looper task runs; exactly one slot then has an animation, so a
        // wobble picks a single promo.
        Thread.sleep(5300);
        shadowOf(Looper.getMainLooper()).runOneTask();
        int wobbling = 0;
        for (int id : PROMOS) if (menu.findViewById(id).getAnimation() != null) wobbling++;
        assertEquals(1, wobbling);
    }

    @Test
    public void instructionsShowOnFirstOpenAndOnTheButton() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // The instructions open by themselves on the first menu create.
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(first.isShowing());
        // The negative button starts a view intent for the instructions video page.
        first.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://www.youtube.com/watch?v=XSSGFVLHong",
                shadowOf(menu).getNextStartedActivity().getDataString());

        menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // No new dialog on the second create: the first showing was remembered.
        assertEquals(first, ShadowAlertDialog.getLatestAlertDialog());
        menu.findViewById(R.id.button_info).performClick();
        // The info button shows the instructions again every time.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != first);
    }

    @Test
    public void startAsksForARatingOnTheSecondGameAndThenDaily() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        View start = menu.findViewById(R.id.button_start);
        AlertDialog instructions = ShadowAlertDialog.getLatestAlertDialog();

        // The first start goes straight to the game, with no rating prompt.
        start.performClick();
        assertGameStarted(menu);
        assertEquals(instructions, ShadowAlertDialog.getLatestAlertDialog());

        // The second start shows the rating dialog instead; declining it then starts the game.
        start.performClick();
        assertNull(shadowOf(menu).getNextStartedActivity());
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        rate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertGameStarted(menu);

        // Right after declining, the prompt stays away and the game starts directly.
        start.performClick();
        assertEquals(rate, ShadowAlertDialog.getLatestAlertDialog());
        assertGameStarted(menu);

        // a day later the prompt is back; rating opens the store page and ends the prompts
        menu.getSharedPreferences("VirtualWater_shared", 0).edit()
                .putLong("VirtualWater.rateTime", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
        // 25 hours ago is past the one-day wait, so the prompt returns.
        menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        start = menu.findViewById(R.id.button_start);
        start.performClick();
        rate = ShadowAlertDialog.getLatestAlertDialog();
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Rating opens the store page for this app's package, as StoreHelper.openStore builds it.
        assertEquals("market://details?id=com.torneto.virtualwater", shadowOf(menu).getNextStartedActivity().getDataString());
        assertTrue(menu.getSharedPreferences("VirtualWater_shared", 0).getBoolean("VirtualWater.rated", false));

        // An old rate time would allow the prompt, but the rated flag keeps it away for good.
        menu.getSharedPreferences("VirtualWater_shared", 0).edit().putLong("VirtualWater.rateTime", 1).commit();
        menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.findViewById(R.id.button_start).performClick();
        assertEquals(rate, ShadowAlertDialog.getLatestAlertDialog());
        assertGameStarted(menu);
    }

    @Test
    public void socialButtonsOpenPagesInTheirAppsOrTheBrowser() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.findViewById(R.id.button_facebook).performClick();
        assertEquals("https://www.facebook.com/TorneTo", shadowOf(menu).getNextStartedActivity().getDataString());
        menu.findViewById(R.id.button_twitter).performClick();
        Intent twitter = shadowOf(menu).getNextStartedActivity();
        assertEquals("https://twitter.com/TorneTo", twitter.getDataString());
        // With the app not installed, the intent has no package and any browser can take it.
        assertNull(twitter.getPackage());
        menu.findViewById(R.id.button_moreapps).performClick();
        assertEquals("market://search?q=pub:TorneTo", shadowOf(menu).getNextStartedActivity().getDataString());

        // Faking both apps as installed switches to the Facebook page link and to Twitter's own
        // package.
        install("com.facebook.katana");
        install("com.twitter.android");
        menu.findViewById(R.id.button_facebook).performClick();
        assertEquals("fb://page/TorneTo", shadowOf(menu).getNextStartedActivity().getDataString());
        menu.findViewById(R.id.button_twitter).performClick();
        assertEquals("com.twitter.android", shadowOf(menu).getNextStartedActivity().getPackage());

        // no app takes fb:// or market:// links: their web pages open instead
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // checkActivities makes startActivity throw for intents that nothing resolves; only these
        // two web addresses are registered as resolvable.
        browsable("https://www.facebook.com/TorneTo");
        browsable("https://play.google.com/store/apps/developer?id=TorneTo");
        menu.findViewById(R.id.button_facebook).performClick();
        assertEquals("https://www.facebook.com/TorneTo", shadowOf(menu).getNextStartedActivity().getDataString());
        menu.findViewById(R.id.button_moreapps).performClick();
        assertEquals("https://play.google.com/store/apps/developer?id=TorneTo",
                shadowOf(menu).getNextStartedActivity().getDataString());
    }

    private static void browsable(String uri) {
        // An empty ResolveInfo is enough for the intent to count as resolvable.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), new ResolveInfo());
    }

    @Test
    public void promoIconOpensThatAppsStorePage() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.findViewById(R.id.otherapps_1).performClick();
        // Clicking the first promo slot opens the store details link of the app it shows.
        assertEquals("market://details?id=com.just4funmobile.donthugme", shadowOf(menu).getNextStartedActivity().getDataString());
    }

    @Test
    public void settingsShowAndSaveTheIntervalAndSound() {
        install("com.apps4you.lighter");
        WaterSettings stored = loadSettings();
        // Interval in milliseconds; 100 shows as progress 10 on the seek bar.
        stored.bubbleInterval = 100;
        stored.soundOff = true;
        // Saved into the same preferences file the game and settings screen read.
        stored.save(RuntimeEnvironment.getApplication().getSharedPreferences("VirtualWater_shared", 0).edit());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SeekBar bubbles = settings.findViewById(R.id.bubbles_count_seekBar);
        CheckBox sound = settings.findViewById(R.id.soundenabled_checkBox);
        assertEquals(10, bubbles.getProgress());
        assertFalse(sound.isChecked());
        // Settings shows eight promos from the same rotation, again skipping the installed app.
        assertPromos(settings, SETTINGS_PROMOS, R.drawable.apps_210, R.drawable.apps_307, R.drawable.apps_312,
                R.drawable.apps_1, R.drawable.apps_300, R.drawable.apps_306, R.drawable.apps_309, R.drawable.apps_314);

        // Progress maps to interval as 1000 minus 90 per step: 0 gives 1000 ms, 5 gives 550 ms and
        // 10 gives 100 ms.
        bubbles.setProgress(0);
        sound.setChecked(true);
        settings.findViewById(R.id.button_done).performClick();
        assertTrue(settings.isFinishing());
        WaterSettings saved = loadSettings();
        assertEquals(1000, saved.bubbleInterval);
        assertFalse(saved.soundOff);

        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((SeekBar) settings.findViewById(R.id.bubbles_count_seekBar)).setProgress(5);
        // Back also saves: the changed seek bar is stored without pressing done.
        settings.onBackPressed();
        assertEquals(550, loadSettings().bubbleInterval);
    }

    private static WaterSettings loadSettings() {
        // Reads the stored settings back the same way MainActivity does.
        WaterSettings settings = new WaterSettings(RuntimeEnvironment.getApplication().getResources());
        settings.load(RuntimeEnvironment.getApplication().getSharedPreferences("VirtualWater_shared", 0),
                RuntimeEnvironment.getApplication().getResources());
        return settings;
    }
}
