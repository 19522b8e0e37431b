/*
 * Drives the accessibility service by handing it window-state events and broadcasts. It then reads
 * the wake lock, the first notification's text and the saved state to see whether the screen is
 * held bright, dim or not at all. Choices arrive by two routes: a dim set stored in preferences
 * before the service is created, and a start command carrying a bright choice. Screen-off and
 * user-present broadcasts check that the hold pauses while the device is locked and comes back
 * afterwards. Destroying the service must clear its running flag and its receiver.
 */
package sam.screenlighter.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.accessibility.AccessibilityEvent;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import sam.screenlighter.TestApps;
import sam.screenlighter.screen.ScreenManager;

@RunWith(RobolectricTestRunner.class)
public class AccessibilityLighterServiceTest {
  private AccessibilityLighterService service;

  /**
   * Simulates a switch of the front app: a TYPE_WINDOW_STATE_CHANGED event naming the package now
   * in front.
   */
  private void front(String packageName) {
    AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
    event.setPackageName(packageName);
    service.onAccessibilityEvent(event);
  }

  private void broadcast(String action) {
    // TestApps.idle() runs right after sending so the broadcast is handled before the caller
    // asserts.
    service.sendBroadcast(new Intent(action));
    TestApps.idle();
  }

  private static PowerManager.WakeLock lock() {
    return ShadowPowerManager.getLatestWakeLock();
  }

  private String notificationText() {
    NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    // Null when nothing is posted; otherwise the text of the first notification.
    return shadowOf(nm).getAllNotifications().isEmpty() ? null
        : shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT);
  }

  @Test
  public void holdsTheScreenForChosenAppsAndReleasesIt() {
    TestApps.install("com.bright", "Bright", false, true);
    TestApps.install("com.dim", "Dim", false, true);
    TestApps.install("com.other", "Other", false, true);
    TestApps.install("com.android.systemui", "System UI", true, false);
    // The dim app is picked by its label through the stored preference set, so the later dim hold
    // comes without any start command.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        .edit().putStringSet("PrefDimApp", Set.of("Dim")).commit();
    ServiceController<AccessibilityLighterService> controller = Robolectric.buildService(AccessibilityLighterService.class).create();
    service = controller.get();
    assertTrue(AccessibilityLighterService.serviceRunning);
    // Creation is expected to write at least one log line under the service's tag.
    assertFalse(ShadowLog.getLogsForTag("AccessibilityLighterService").isEmpty());

    // The app list sends each choice to the running service.
    controller.withIntent(new Intent().putExtra("BrightTypeKey", 0).putExtra("AppNameKey", "Bright")
        .putExtra("AppSelectedKey", true)).startCommand(0, 1);

    front("com.bright");
    PowerManager.WakeLock bright = lock();
    assertTrue(bright.isHeld());
    assertEquals("The screen is held bright", notificationText());
    // The saved state follows the hold: 2 for bright, then 1 for dim, then 0 when an unchosen app
    // is in front.
    assertEquals(2, ScreenManager.readSavedState(service));

    front("com.dim");
    assertFalse(bright.isHeld());
    assertTrue(lock().isHeld());
    assertEquals("The screen is held dim", notificationText());
    assertEquals(1, ScreenManager.readSavedState(service));

    // Coming to System UI keeps whatever hold was in place, here the dim one.
    front("com.android.systemui");
    assertTrue(lock().isHeld());

    front("com.other");
    assertFalse(lock().isHeld());
    assertNull(notificationText());
    assertEquals(0, ScreenManager.readSavedState(service));

    front("com.bright");
    // With the screen off the lock is released, and a System UI event while off must not take it
    // again; user present restores the bright hold for the app last in front.
    broadcast(Intent.ACTION_SCREEN_OFF);
    assertFalse(lock().isHeld());
    front("com.android.systemui");
    assertFalse(lock().isHeld());
    broadcast(Intent.ACTION_USER_PRESENT);
    assertTrue(lock().isHeld());
    assertEquals("The screen is held bright", notificationText());

    controller.destroy();
    assertFalse(AccessibilityLighterService.serviceRunning);
    // Destroy must also unregister the screen-off receiver.
    assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
  }
}
