/*
 * Keeps the screen at full brightness while this activity is in the foreground, drops it to 128
 * when the battery is low, and puts the stored settings back on pause. onCreate reads the current
 * brightness and mode into private preferences and, from Android 6, asks for the write-settings
 * grant if it is missing. onResume forces manual mode at 255 and starts a task that repeats every
 * second. onPause stops that task and writes the stored values back.
 */
package it.e_sm.android.dutylight;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    /**
     * True while the task holds brightness at 128 for low battery, so each side of the threshold
     * is written only once per crossing.
     */
    private boolean brightnessLowered = false;
    /**
     * Created with the activity on the main thread, so posted runs of updateTask can touch the
     * views directly.
     */
    private Handler handler = new Handler();
    private int savedBrightness;
    private int savedBrightnessMode;
    private TextView batteryView;
    private TextView luxView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        luxView     = findViewById(R.id.textLux);
        batteryView = findViewById(R.id.textBattery);

        // The defaults of manual mode and 0 apply only when a setting is absent.
        savedBrightnessMode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        savedBrightness     = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);

        // The original values are kept in activity-private preferences so onPause can restore them
        // after the fields have been reassigned.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("BRIGHTNESS_MODE", savedBrightnessMode);
        editor.putInt("BRIGHTNESS", savedBrightness);
        editor.apply();

        // From Android 6 this opens the grant page for this package and carries on without waiting
        // for the user's answer.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (! Settings.System.canWrite(this))) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_dutylight, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_info) {
            startActivity(new Intent(this, InfoActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The loop is stopped before restoring, so a later run cannot apply 255 or 128 again.
        handler.removeCallbacks(updateTask);
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        // If onCreate never stored values, the defaults of 128 and manual mode apply.
        savedBrightness = preferences.getInt("BRIGHTNESS", 128);
        savedBrightnessMode = preferences.getInt("BRIGHTNESS_MODE", Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        // Restoring is skipped without the grant, which is also when onResume changed nothing.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (Settings.System.canWrite(this))) {
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, savedBrightness);
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, savedBrightnessMode);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The task runs at once, then reposts itself until onPause removes it.
        handler.post(updateTask);
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (Settings.System.canWrite(this))) {
            // Manual mode is set so that the fixed value of 255 governs the screen.
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
            // Full brightness was just set, so a low battery will lower it again on the next run.
            brightnessLowered = false;
        }
        int currentBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
        // Integer percent of 255, for example 128 gives 128*100/255 = 50.
        luxView.setText(String.format(Locale.ITALY, "light = %d%%", currentBrightness * 100 / 255));
    }

    private Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            /* battery check */
            IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // A null receiver registers nothing and returns the last sticky battery broadcast.
            Intent batteryStatus = getApplicationContext().registerReceiver(null, batteryFilter);
            int batteryLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int batteryMax = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Fraction of full charge, for example level 45 of scale 100 gives 0.45, shown as 45%.
            float batteryPercent = batteryLevel / (float) batteryMax;
            batteryView.setText(String.format(Locale.ITALY, "battery = %.0f%%", batteryPercent * 100));
            // Both branches switch the same way, but before Android 6 no runtime grant is checked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.System.canWrite(getApplicationContext())) {
                    // The raw level is compared with 10, not the percentage: above 10 restores
                    // 255, and 10 or below sets 128.
                    if (brightnessLowered && (batteryLevel > 10)) {
                        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
                        brightnessLowered = false;
                    } else if (! brightnessLowered && (batteryLevel <= 10)) {
                        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
                        brightnessLowered = true;
                    }
                }
            } else {
                if (brightnessLowered && (batteryLevel > 10)) {
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
                    brightnessLowered = false;
                } else if (! brightnessLowered && (batteryLevel <= 10)) {
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
                    brightnessLowered = true;
                }
            }
            int currentBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
            luxView.setText(String.format(Locale.ITALY, "light = %d%%", currentBrightness * 100 / 255));
            // Runs again after 1000 ms, and removeCallbacks in onPause ends the loop.
            handler.postDelayed(this, 1000);
        }
    };
}
