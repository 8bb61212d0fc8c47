/*
 * Robolectric tests drive MainActivity through its lifecycle and check what it writes to the
 * system brightness settings and what its readouts show. Each test starts from the state seeded in
 * setUp: brightness 40, mode 1 and a sticky battery broadcast at 45%. The battery helper replays
 * later level changes and advances fake time, so the activity's looper work runs before the
 * assertions read Settings.System back.
 */
package it.e_sm.android.dutylight;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    @Before
    public void setUp() {
        // Distinct values in automatic mode let a test tell the activity's own writes apart from
        // the user's values that a pause must restore.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 40);
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        battery(45);
    }

    private void battery(int level) {
        // The broadcast is sticky, so a receiver registered later still gets the last level, and a
        // scale of 100 makes the level read as a percentage.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Advancing one second of fake time, rather than only idling, lets main-looper tasks
        // delayed within that window run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Starts the activity that the launcher entry of the manifest names, as Android does. */
    private ActivityController<? extends MainActivity> launch() throws Exception {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends MainActivity> launched =
                Class.forName(intent.getComponent().getClassName()).asSubclass(MainActivity.class);
        ActivityController<? extends MainActivity> controller = Robolectric.buildActivity(launched, intent).setup();
        // Drains work posted during setup so the first readouts and settings writes are done
        // before the test inspects them.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private void assertSystem(int brightness, int mode) throws Exception {
        assertEquals(brightness, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(mode, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startSetsFullBrightnessAndShowsReadouts() throws Exception {
        MainActivity activity = launch().get();
        // Mode 0 is manual brightness, which a fixed value of 255 needs in order to take effect.
        assertSystem(255, 0);
        assertEquals("light = 100%", text(activity, R.id.textLux));
        assertEquals("battery = 45%", text(activity, R.id.textBattery));
    }

    @Test
    public void pauseGivesBackBrightnessAndStopsLoop() throws Exception {
        launch().pause();
        assertSystem(40, 1);
        // A later battery drop must leave the restored values alone, showing that the update loop
        // ended at pause.
        battery(5);
        assertSystem(40, 1);
    }

    @Test
    public void lowBatteryDimsAtTenAndRaisesAboveIt() throws Exception {
        ActivityController<? extends MainActivity> controller = launch();
        // At 10% the activity should write 128 and show 50%, while 11% is above the threshold and
        // should bring back 255.
        battery(10);
        assertSystem(128, 0);
        assertEquals("light = 50%", text(controller.get(), R.id.textLux));
        battery(11);
        assertSystem(255, 0);
        battery(10);
        // The pause and resume cycle at 10% checks that resume reapplies the dimmed level from the
        // current battery state.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertSystem(128, 0);
    }

    @Test
    public void withoutWriteGrantAsksForItAndWritesNothing() throws Exception {
        // Setting the write-settings app op to errored makes the activity see no grant.
        context.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ERRORED);
        ActivityController<? extends MainActivity> controller = launch();
        Intent request = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.getAction());
        // The request has to open this package's own settings page through a package: URI.
        assertEquals("package:" + context.getPackageName(), request.getDataString());
        // Without the grant, neither a battery change nor a pause may touch the seeded values.
        battery(5);
        controller.pause();
        assertSystem(40, 1);
    }

    @Test
    public void infoItemOpensInfoScreen() throws Exception {
        MainActivity activity = launch().get();
        // The AppCompat toolbar serves as the action bar, so the menu item is fired through its
        // menu, as a tap would fire it.
        Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        bar.getMenu().performIdentifierAction(R.id.action_info, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), started.getComponent().getClassName());
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, started).setup().get();
        // The info screen is expected to place its text view as the first child of the content
        // frame.
        TextView shown = (TextView) ((ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(context.getString(R.string.info_text), shown.getText().toString());
    }
}
