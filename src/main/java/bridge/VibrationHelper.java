/*
 * Vibrates the device once for a given duration and amplitude, choosing the vibrator service that
 * suits the running Android version.
 */
package bridge;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

public abstract class VibrationHelper {
    public static final void vibrate(Activity activity, long milliseconds, int amplitude) {
        Vibrator vibrator;
        // From Android 12 (API 31) the default vibrator is reached through VibratorManager; older
        // versions use VIBRATOR_SERVICE directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            vibrator = ((VibratorManager) activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator();
        } else {
            vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        }
        // createOneShot requires a positive duration and an amplitude of 1 to 255 or
        // DEFAULT_AMPLITUDE; it throws IllegalArgumentException otherwise.
        vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, amplitude));
    }
}
