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
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import sam.screenlighter.TestApps;
import sam.screenlighter.log.FileLog;

@RunWith(RobolectricTestRunner.class)
public class LighterServiceTest {
  @Test
  public void beforeLollipopPollsTheTopTaskAndLogsToItsProcessFile() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
    TestApps.install("com.bright", "Bright", false, true);
    PreferenceManager.getDefaultSharedPreferences(app).edit().putStringSet("PrefBrightApp", Set.of("Bright")).commit();
    ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
    task.topActivity = new ComponentName("com.bright", "com.bright.Main");
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));

    int sdk = Build.VERSION.SDK_INT;
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
    try {
      LighterService service = Robolectric.setupService(LighterService.class);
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
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
    assertTrue(FileLog.logFilePath.endsWith("/" + Process.myPid() + ".txt"));
    assertTrue(Files.readString(Path.of(FileLog.logFilePath)).contains("LighterService onCreate"));
  }
}
