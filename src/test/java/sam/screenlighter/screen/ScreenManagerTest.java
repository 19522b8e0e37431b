/*
 * Checks under Robolectric that the saved screen state reads 0 until one is stored. It also checks
 * that ScreenManager swaps its wake lock only when the requested state differs from the last one
 * set. ShadowPowerManager's latest lock shows which lock was made.
 */
package sam.screenlighter.screen;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class ScreenManagerTest {
  @Test
  public void savedStateIsOffUntilSaved() {
    Context context = RuntimeEnvironment.getApplication();
    assertEquals(0, ScreenManager.readSavedState(context));
    ScreenManager.saveState(context, 2);
    assertEquals(2, ScreenManager.readSavedState(context));
  }

  @Test
  public void eachStateChangeSwapsTheLockAndTheSameStateKeepsIt() {
    Context context = RuntimeEnvironment.getApplication();
    ScreenManager manager = new ScreenManager(0);
    // applyWakeLock returns the manager, so setState is chained onto it to record state 2 for the
    // next comparison.
    manager.applyWakeLock(context, 2).setState(2);
    PowerManager.WakeLock bright = ShadowPowerManager.getLatestWakeLock();
    assertTrue(bright.isHeld());

    // Asking again for the state already set makes no new lock, so the latest lock is still the
    // bright one.
    manager.applyWakeLock(context, 2);
    assertSame(bright, ShadowPowerManager.getLatestWakeLock());

    manager.applyWakeLock(context, 1).setState(1);
    PowerManager.WakeLock dim = ShadowPowerManager.getLatestWakeLock();
    assertFalse(bright.isHeld());
    assertTrue(dim.isHeld());

    // Going to 0 releases the dim lock without creating another, and repeating 0 also leaves the
    // latest lock unchanged.
    manager.applyWakeLock(context, 0).setState(0);
    assertFalse(dim.isHeld());
    manager.applyWakeLock(context, 0);
    assertSame(dim, ShadowPowerManager.getLatestWakeLock());
  }
}
