/*
 * Holds the current screen mode and drives two effects from it: an ongoing low-priority
 * notification and a wake lock that keeps the display bright or dim. updateNotification and
 * applyWakeLock compare the target with the stored state and return early on a match. Neither one
 * changes that state, so both must run before setState records the new mode. saveState and
 * readSavedState keep the mode as one byte in private app storage across restarts.
 */
package sam.screenlighter.screen;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import sam.screenlighter.R;
import sam.screenlighter.log.Logger;

public class ScreenManager {
  private static final String TAG = "ScreenManager";

  private static final String SCREEN_STATE_FILE = "screen_state.txt";

  // Lazy init
  private PowerManager.WakeLock wakeLock = null;
  protected Logger log = new Logger("ScreenManager");
  // 0 = off, 2 = bright, other = dim
  protected int state = 0;

  public ScreenManager(int state) {
    this.state = state;
  }

  /**
   * Returns the file's first byte, so values round-trip only within 0–255 (state 2 is saved as
   * byte 2 and read back as 2). A missing file logs an error and returns 0 (off), and an empty
   * file makes read() return -1.
   */
  public static int readSavedState(Context context) {
    int savedState = 0;

    FileInputStream fis = null;
    try {
      fis = context.openFileInput(ScreenManager.SCREEN_STATE_FILE);
      savedState = fis.read();
    } catch (FileNotFoundException e) {
      Log.e(TAG, SCREEN_STATE_FILE + " not found!");
    } catch (IOException e) {
      Log.e(TAG, "read screen state fail!");
    } finally {
      if (fis != null) {
        try {
          fis.close();
        } catch (IOException e) {
          Log.e(TAG, "close " + SCREEN_STATE_FILE + " fail!");
        }
      }
    }

    return savedState;
  }

  public static void saveState(Context context, int savedState) {
    FileOutputStream fos = null;
    try {
      fos = context.openFileOutput(ScreenManager.SCREEN_STATE_FILE, Context.MODE_PRIVATE);
      // write(int) stores only the low eight bits of savedState. MODE_PRIVATE replaces any earlier
      // content instead of appending.
      fos.write(savedState);
    } catch (FileNotFoundException e) {
      Log.e(TAG, SCREEN_STATE_FILE + " not found!");
    } catch (IOException e) {
      Log.e(TAG, "write screen state fail!");
    } finally {
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException e) {
          Log.e(TAG, "close " + SCREEN_STATE_FILE + " fail!");
        }
      }
    }
  }

  public synchronized ScreenManager updateNotification(Service service, int targetState) {
    /*
     * Check state
     */
    if (this.state == targetState) {
      this.log.log("Do nothing");
      return this;
    } else {
      this.log.log("current state %s set to state %s", ScreenState.nameOf(this.state),
          ScreenState.nameOf(targetState));
    }

    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(service);

    // Cancels notification id 1, the same id that notify uses below, so the bright and dim
    // notifications replace each other in place.
    if (targetState == 0) {
      notificationManager.cancel(1);
      return this;
    }

    String title = String.format(
        service.getResources().getString(R.string.notify_title),
        service.getResources().getString(R.string.app_name)
    );
    int icon;
    String text;
    // Only 2 gets the bright icon and text. Every other non-zero target gets the dim ones.
    if (targetState == 2) {
      icon = R.drawable.brightness_high;
      text = service.getResources().getString(R.string.notify_content_bright);
    } else {
      icon = R.drawable.brightness_medium;
      text = service.getResources().getString(R.string.notify_content_dim);
    }

    // Create notify
    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(service,
        "mChannelId"
    );
    mBuilder.setSmallIcon(icon);
    mBuilder.setContentTitle(title);
    mBuilder.setContentText(text);
    // Ongoing keeps the user from swiping the notification away.
    mBuilder.setOngoing(true);
    mBuilder.setPriority(NotificationCompat.PRIORITY_LOW);

    // From Android 8.0 a notification shows only on an existing channel, so the channel is created
    // with the same id the builder uses. Creating it again with that id only refreshes its name
    // and description.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      CharSequence channelName = service.getString(R.string.notification_channel_name);
      String channelDesp = service.getString(R.string.notification_channel_desp);

      NotificationChannel notificationChannel = new NotificationChannel(
          "mChannelId", channelName, NotificationManager.IMPORTANCE_LOW
      );
      notificationChannel.setDescription(channelDesp);

      NotificationManager mNotificationManager = (NotificationManager) service.getSystemService(
          Context.NOTIFICATION_SERVICE
      );
      mNotificationManager.createNotificationChannel(notificationChannel);
    }

    notificationManager.notify(
        1, mBuilder.build());

    return this;
  }

  public synchronized ScreenManager setState(int targetState) {
    this.state = targetState;

    return this;
  }

  public synchronized ScreenManager applyWakeLock(Context context, int targetState) {
    /*
     * Check state
     */
    if (targetState == this.state) {
      return this;
    } else if (targetState == 0) {
      // Going to off releases the lock but keeps the reference. Once the state is set to 0, the
      // next lit target skips the release below, so each acquire is matched by one release.
      if (this.wakeLock != null) this.wakeLock.release();
      return this;
    }

    if (this.state != 0 && this.wakeLock != null)
      this.wakeLock.release(); // Release previous lock (if previous state is not off)

    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

    // ON_AFTER_RELEASE resets the user-activity timer when the lock is released, so the screen
    // stays on for the normal timeout instead of turning off at once.
    if (targetState == 2) {
      this.wakeLock = pm.newWakeLock(
          PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "AppQueryThread");
    } else {
      this.wakeLock = pm.newWakeLock(
          PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "AppQueryThread");
    }
    // Acquired with no timeout, so it holds until a later call moves to off or to the other lit
    // mode.
    this.wakeLock.acquire();

    return this;
  }
}
