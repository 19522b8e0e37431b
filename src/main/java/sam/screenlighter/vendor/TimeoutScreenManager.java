/*
 * Keeps the screen on by raising the system screen-off timeout instead of taking a wake lock.
 * Target 2 saves the current timeout and writes Integer.MAX_VALUE. Target 0 writes the saved value
 * back when the app may change system settings, and target 1 changes nothing. As in the base
 * class, the check uses the state recorded before setState.
 */
package sam.screenlighter.vendor;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import sam.screenlighter.screen.ScreenManager;

public class TimeoutScreenManager extends ScreenManager {
  /**
   * Filled in the bright branch and written back on off. Until a bright transition stores a value,
   * it holds Java's default 0.
   */
  private int savedTimeout; // millisecond

  public TimeoutScreenManager(int state) {
    super(state);
  }

  @Override
  @TargetApi(Build.VERSION_CODES.M)
  public synchronized ScreenManager applyWakeLock(Context context, int targetState) {
    /*
     * Check state
     */
    if (targetState == this.state) {
      return this;
    } else if (targetState == 0) {
      // Settings.System.canWrite reports whether the app may modify system settings. Without that
      // permission, the timeout is not restored.
      if (Settings.System.canWrite(context)) {
        Settings.System.putInt(context.getContentResolver(),
            Settings.System.SCREEN_OFF_TIMEOUT, this.savedTimeout);
      }
      return this;
    } else if (targetState == 1) {
      return this;
    }

    try {
      ContentResolver contentResolver = context.getContentResolver();
      this.savedTimeout = Settings.System.getInt(contentResolver,
          Settings.System.SCREEN_OFF_TIMEOUT);
      Settings.System.putInt(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT,
          Integer.MAX_VALUE);

      this.log.log("Disable screen off timeout");
    } catch (Settings.SettingNotFoundException e) {
      this.log.warn("Setting SCREEN_OFF_TIMEOUT not found: %s", e.getMessage());
    }

    return this;
  }
}
