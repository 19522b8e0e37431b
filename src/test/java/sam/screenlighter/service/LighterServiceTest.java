/*
 * Runs the polling service with SDK_INT forced to 19. It finds the front app from
 * ActivityManager's running tasks and checks the wake lock through screen-off, screen-on and
 * destroy. The service works on its own thread, so each check retries up to 50 times at 100 ms,
 * five seconds at most. The SDK level is restored in finally so later tests see the real value.
 * Afterwards the file log must be named after this process id and hold the creation entry.
 */
package sam.screenlighter.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Process;
import android.preference.PreferenceManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import sam.screenlighter.TestApps;
import sam.screenlighter.log.FileLog;

@RunWith(RobolectricTestRunner.class)
public class LighterServiceTest {
  @Test
  public void beforeLollipopPollsTheTopTaskAndLogsToItsProcessFile() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    // The public Downloads directory is created before the service starts; the log file is read
    // back at the end.
    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
    TestApps.install("com.bright", "Bright", false, true);
    PreferenceManager.getDefaultSharedPreferences(app).edit().putStringSet("PrefBrightApp", Set.of("Bright")).commit();
    // A single running task whose top activity belongs to the bright app stands for the app in
    // front.
    ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
    task.topActivity = new ComponentName("com.bright", "com.bright.Main");
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));

    int sdk = Build.VERSION.SDK_INT;
    // SDK_INT is set by reflection; 19 lies below Lollipop (21), which the test expects to select
    // top-task polling.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
    try {
      ServiceController<LighterService> controller = Robolectric.buildService(LighterService.class).create();
      LighterService service = controller.get();
      // Waits until the polling thread has made its first lock, giving up after 50 tries.
      for (int i = 0; i < 50 && ShadowPowerManager.getLatestWakeLock() == null; i++) {
        Thread.sleep(100);
      }
      PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
      assertTrue(lock.isHeld());
      service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
      TestApps.idle();
      for (int i = 0; i < 50 && lock.isHeld(); i++) {
        Thread.sleep(100);
      }
      assertFalse(lock.isHeld());

      service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
      TestApps.idle();
      // Screen-on should lead to a fresh lock object, so the loop waits until the latest lock is
      // no longer the old one.
      for (int i = 0; i < 50 && ShadowPowerManager.getLatestWakeLock() == lock; i++) {
        Thread.sleep(100);
      }
      lock = ShadowPowerManager.getLatestWakeLock();
      assertTrue(lock.isHeld());
      // Destroying the service stops its thread, which lets the screen go, and its receiver.
      controller.destroy();
      for (int i = 0; i < 50 && lock.isHeld(); i++) {
        Thread.sleep(100);
      }
      assertFalse(lock.isHeld());
      assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_ON)));
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
    // FileLog.logFilePath is static and checked after the SDK level is restored.
    assertTrue(FileLog.logFilePath.endsWith("/" + Process.myPid() + ".txt"));
    assertTrue(Files.readString(Path.of(FileLog.logFilePath)).contains("LighterService onCreate"));
  }
}
