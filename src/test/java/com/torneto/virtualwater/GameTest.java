/*
 * Drives the game view frame by frame under Robolectric with native graphics. Media info is
 * registered for the two raw sounds and a fake accelerometer is added. start() builds
 * MainActivity, hands its view a surface and stops the render thread, so frames() steps
 * updateFrame by hand and draws into a bitmap. Assertions read the water line and bubble pixels
 * from those bitmaps, and the playing state of the recorded players.
 */
package com.torneto.virtualwater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Surface;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.google.android.gms.wearable.MessageEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest {

    /**
     * Colours are matched exactly: above the water, any pixel that differs from BACKDROP would be
     * read as the water line.
     */
    private static final int BACKDROP = 0xffe4f7fe;
    private static final int[] BUBBLES = {0xffffffff, 0xffd8f4ff, 0xffb0e8ff};

    private final Context context = RuntimeEnvironment.getApplication();
    private final SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    /**
     * The create listener fills this in creation order, so index 0 and 1 depend on the view
     * creating the pour player first.
     */
    private final List<MediaPlayer> players = new ArrayList<>(); // pour, then drink
    /**
     * Every started view, so frames() advances all of them together and stop() destroys each one's
     * surface.
     */
    private final List<WaterSurfaceView> views = new ArrayList<>();
    private ActivityController<MainActivity> game;
    private WaterSurfaceView view;

    @Before
    public void device() {
        // the media info a device reads from the two raw sounds
        sound(R.raw.water_bottle_pour, 4000);
        // Durations in milliseconds; the 4000 ms pour is what the fill assertions time against.
        sound(R.raw.water_bottle_drink, 1500);
        // Set before start() so the players the view creates in onResume are captured.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        shadowOf(sensors).addSensor(accelerometer);
    }

    private void sound(int id, int duration) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + id),
                new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    /** Starts the game screen and gives its view a surface, as the window does. */
    private void start() {
        game = Robolectric.buildActivity(MainActivity.class).setup();
        view = game.get().findViewById(R.id.water_view);
        view.surfaceCreated(view.getHolder());
        // surfaceChanged receives the view's laid-out width and height, the same size draw uses
        // for its bitmap.
        view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        views.add(view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        // Robolectric's surface gives the render loop no canvas, so the test runs the frames
        view.renderThread.setRunning(false);
    }

    @After
    public void stop() {
        for (WaterSurfaceView started : views) started.surfaceDestroyed(started.getHolder());
    }

    private void tilt(float x, float y) {
        // Sends x and y with z zero to every registered listener, which includes the view
        // registered in onResume.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{x, y, 0}).build());
    }

    /** Runs count frames of every started game, millis apart, and draws the last one's. */
    private Bitmap frames(int count, int millis) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            // Real sleeps put wall-clock time between updates, so frame counts map to durations:
            // 40 frames 50 ms apart make 2 s.
            Thread.sleep(millis);
            for (WaterSurfaceView started : views) started.updateFrame();
        }
        return draw(view);
    }

    private static Bitmap draw(WaterSurfaceView view) {
        Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.drawFrame(new Canvas(frame));
        return frame;
    }

    /** The first row from the top where column x shows more than the backdrop. */
    private static int surfaceAt(Bitmap frame, int x) {
        // Scans top-down; a column that is all backdrop gives the height.
        for (int y = 0; y < frame.getHeight(); y++) if (frame.getPixel(x, y) != BACKDROP) return y;
        return frame.getHeight();
    }

    private static int bubblePixels(Bitmap frame) {
        int[] pixels = new int[frame.getWidth() * frame.getHeight()];
        frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
        int count = 0;
        // The three colours differ, so a pixel counts at most once.
        for (int pixel : pixels) for (int colour : BUBBLES) if (pixel == colour) count++;
        return count;
    }

    private static boolean playing(List<MediaPlayer> players) {
        for (MediaPlayer player : players) if (player.isPlaying()) return true;
        return false;
    }

    @Test
    public void bottleFillsFollowsTheTiltAndIsDrunkUntilEmpty() throws Exception {
        start();
        int width = view.getWidth(), height = view.getHeight();
        // About one g along y with x zero: held upright, so the surface should be level.
        tilt(0, 9.81f);
        Bitmap frame = frames(1, 20);
        assertTrue(players.get(0).isPlaying());
        int low = surfaceAt(frame, width / 2);
        frame = frames(40, 50); // 2 s of the 4 s fill
        int half = surfaceAt(frame, width / 2);
        frame = frames(50, 50);
        int full = surfaceAt(frame, width / 2);
        assertFalse(players.get(0).isPlaying());
        // Screen y grows downward, so a smaller value means more water: low is near the bottom,
        // full about a quarter down, and half more than 40 px from both.
        assertTrue(low > height * 9 / 10);
        assertEquals(height / 4, full, 30); // a full bottle is 75 % of the height
        assertTrue(half < low - 40 && half > full + 40);
        assertEquals(full, surfaceAt(frames(10, 50), width / 2));
        // Both edges agree within one pixel, so the upright surface is flat.
        assertEquals(surfaceAt(frame, 5), surfaceAt(frame, width - 5), 1);

        tilt(4, 9); // left side down: the water stands higher on the left
        frame = frames(20, 20);
        assertTrue(surfaceAt(frame, 5) + 20 < surfaceAt(frame, width - 5));
        // right side down, turned a quarter to the left and then upside down: higher on the right
        float[][] turned = {{Surface.ROTATION_90, 9, 4}, {Surface.ROTATION_180, 4, -9}};
        for (float[] screen : turned) {
            // Each row gives a rotation and the raw x and y the sensor reports in it; the view is
            // expected to turn them into screen axes.
            shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation((int) screen[0]);
            for (int i = 0; i < 20; i++) {
                // The tilt is resent on each of the twenty frames, so the surface has time to
                // settle in each rotation.
                tilt(screen[1], screen[2]);
                frame = frames(1, 20);
            }
            assertTrue(surfaceAt(frame, width - 5) + 20 < surfaceAt(frame, 5));
        }
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        // Sideways tilts alone have not started the drink sound.
        assertFalse(players.get(1).isPlaying());

        boolean drinkPlayed = false;
        // Up to 150 frames of 50 ms, 7.5 s, ending early once onBottleEmpty has finished the
        // activity.
        for (int i = 0; i < 150 && !game.get().isFinishing(); i++) {
            tilt(8.5f, -4.9f); // tipped past level, mouth down
            frames(1, 50);
            // The drink sound may stop before the loop ends, so any frame with it playing counts.
            drinkPlayed |= players.get(1).isPlaying();
        }
        assertTrue(drinkPlayed);
        assertTrue(game.get().isFinishing());
    }

    private void saveSettings(int progress, boolean sound) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((SeekBar) settings.findViewById(R.id.bubbles_count_seekBar)).setProgress(progress);
        ((CheckBox) settings.findViewById(R.id.soundenabled_checkBox)).setChecked(sound);
        // Called directly with a null view, this stores the seek bar and check box values where
        // the next game reads them.
        settings.onButtonDone(null);
    }

    @Test
    public void savedSettingsSilenceTheGameAndSetTheBubbleInterval() throws Exception {
        saveSettings(0, true); // a bubble a second, sound on
        start();
        WaterSurfaceView sparse = view;
        // The first game's view and players are kept apart before the second start, so each game
        // can be checked alone.
        List<MediaPlayer> loud = new ArrayList<>(players);
        players.clear();
        saveSettings(10, false); // a bubble every 100 ms, sound off
        start();

        tilt(0, 9.81f);
        int sparseBubbles = 0, denseBubbles = 0;
        boolean pourPlayed = false, drinkPlayed = false;
        // 25 rounds of four 50 ms frames, 5 s in all, sampling bubble pixels on both views after
        // each round.
        for (int i = 0; i < 25; i++) {
            frames(4, 50);
            sparseBubbles += bubblePixels(draw(sparse));
            denseBubbles += bubblePixels(draw(view));
            pourPlayed |= loud.get(0).isPlaying();
            // The second game, saved with sound off, never plays anything.
            assertFalse(playing(players));
        }
        for (int i = 0; i < 30; i++) {
            tilt(8.5f, -4.9f);
            frames(1, 50);
            drinkPlayed |= loud.get(1).isPlaying();
            assertFalse(playing(players));
        }
        assertTrue(pourPlayed && drinkPlayed);
        // A tenfold shorter interval only has to give more than three times the bubble pixels.
        assertTrue(denseBubbles + " against " + sparseBubbles, denseBubbles > 3 * sparseBubbles);
    }

    private static MessageEvent message(String path) {
        return new MessageEvent() {
            @Override public int getRequestId() { return 1; }
            @Override public String getPath() { return path; }
            @Override public byte[] getData() { return new byte[0]; }
            @Override public String getSourceNodeId() { return "watch"; }
        };
    }

    @Test
    public void watchMessageOnDrinkWaterOpensTheGame() {
        Intent delivery = new Intent("com.google.android.gms.wearable.MESSAGE_RECEIVED", Uri.parse("wear://watch/drink_water"))
                .setPackage(context.getPackageName());
        // The manifest must route this message action and path to WearMessageListenerService.
        assertEquals(WearMessageListenerService.class.getName(),
                context.getPackageManager().queryIntentServices(delivery, 0).get(0).serviceInfo.name);

        WearMessageListenerService service = Robolectric.buildService(WearMessageListenerService.class, delivery).create().get();
        service.onMessageReceived(message("/other"));
        assertNull(shadowOf(service).getNextStartedActivity());
        // The path match ignores case.
        service.onMessageReceived(message("/Drink_Water"));
        Intent started = shadowOf(service).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // A service has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
