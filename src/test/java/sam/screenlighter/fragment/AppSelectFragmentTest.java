/*
 * Robolectric tests of the app-choosing list opened from the settings: which installed apps each
 * list shows, how a tap is saved to shared preferences and sent to AccessibilityLighterService,
 * search filtering, and leaving while the loader thread is still busy.
 */
package sam.screenlighter.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.widget.CheckedTextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import sam.screenlighter.TestApps;
import sam.screenlighter.activity.MainActivity;
import sam.screenlighter.service.AccessibilityLighterService;

@RunWith(RobolectricTestRunner.class)
public class AppSelectFragmentTest {
  private MainActivity activity;

  /**
   * Reads only the rows currently attached to the RecyclerView, in screen order.
   */
  private static List<String> labels(RecyclerView list) {
    List<String> labels = new ArrayList<>();
    for (int i = 0; i < list.getChildCount(); i++) {
      labels.add(((CheckedTextView) list.getChildAt(i)).getText().toString());
    }
    return labels;
  }

  @Test
  public void choosesLaunchableAppsMinusTheOtherListAndSavesAndSendsEachTap() throws Exception {
    // Four apps cover each filter: two launchable user apps, one with no launcher activity, and
    // one flagged as a system app.
    TestApps.install("com.alpha", "Alpha", false, true);
    TestApps.install("com.beta", "Beta", false, true);
    TestApps.install("com.hidden", "Hidden", false, false);
    TestApps.install("com.system", "Clock", true, true);
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    // Beta is already in the dim set, so the bright list must leave it out; OtherSetting checks
    // that saving keeps unrelated keys.
    prefs.edit().putStringSet("PrefDimApp", Set.of("Beta")).putBoolean("OtherSetting", true).commit();
    activity = Robolectric.setupActivity(MainActivity.class);

    RecyclerView list = TestApps.openAppList(activity, "user_pref_bright_key");
    assertEquals("Keep bright", activity.getSupportActionBar().getTitle());
    assertTrue(labels(list).contains("Alpha"));
    assertFalse(labels(list).contains("Beta"));
    assertFalse(labels(list).contains("Hidden"));
    assertFalse(labels(list).contains("Clock"));

    CheckedTextView alpha = (CheckedTextView) list.getChildAt(labels(list).indexOf("Alpha"));
    // One tap checks the row, stores {Alpha} under PrefBrightApp, leaves PrefDimApp alone and
    // starts the service with the app name, selected true and type 0 for the bright list.
    alpha.performClick();
    assertTrue(alpha.isChecked());
    assertEquals(Set.of("Alpha"), prefs.getStringSet("PrefBrightApp", null));
    assertEquals(Set.of("Beta"), prefs.getStringSet("PrefDimApp", null));
    Intent sent = shadowOf(activity).getNextStartedService();
    assertEquals(AccessibilityLighterService.class.getName(), sent.getComponent().getClassName());
    assertEquals("Alpha", sent.getStringExtra("AppNameKey"));
    assertTrue(sent.getBooleanExtra("AppSelectedKey", false));
    assertEquals(0, sent.getIntExtra("BrightTypeKey", -1));

    // A second tap unchecks Alpha and saves an empty set, not a missing key.
    alpha.performClick();
    assertEquals(Set.of(), prefs.getStringSet("PrefBrightApp", null));
    // A tap keeps the file's other settings and writes the changed set to disk.
    assertTrue(prefs.getBoolean("OtherSetting", false));
    // The default preferences file is read from disk to confirm the commit reached it.
    File file = new File(activity.getDataDir(), "shared_prefs/" + activity.getPackageName() + "_preferences.xml");
    assertFalse(Files.readString(file.toPath()).contains("Alpha"));

    SearchView search = TestApps.find(activity.getWindow().getDecorView(), SearchView.class);
    // Typing Alp filters the list down to the one matching label.
    search.setQuery("Alp", false);
    TestApps.idle();
    assertEquals(List.of("Alpha"), labels(list));
  }

  @Test
  public void systemListShowsOnlySystemApps() throws Exception {
    TestApps.install("com.alpha", "Alpha", false, true);
    TestApps.install("com.system", "Clock", true, true);
    activity = Robolectric.setupActivity(MainActivity.class);

    RecyclerView list = TestApps.openAppList(activity, "system_pref_dim_key");
    assertEquals("Keep dim", activity.getSupportActionBar().getTitle());
    assertEquals(List.of("Clock"), labels(list));
    list.getChildAt(0).performClick();
    assertEquals(Set.of("Clock"), PreferenceManager.getDefaultSharedPreferences(activity).getStringSet("PrefDimApp", null));
    // The dim list sends type 1, against 0 from the bright list.
    assertEquals(1, shadowOf(activity).getNextStartedService().getIntExtra("BrightTypeKey", -1));
  }

  @Test
  public void leavingTheDimListWhileItLoadsEndsTheLoaderQuietly() throws Exception {
    // loading opens once the loader thread reaches the slow icon; left holds that thread inside
    // draw until the fragment has been popped.
    CountDownLatch loading = new CountDownLatch(1);
    CountDownLatch left = new CountDownLatch(1);
    TestApps.install("com.slow", "Slow", false, true);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon("com.slow",
        new AdaptiveIconDrawable(new ColorDrawable(), new ColorDrawable()) {
          @Override
          public void draw(Canvas canvas) {
            loading.countDown();
            try {
              left.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
              throw new AssertionError(e);
            }
          }
        });
    activity = Robolectric.setupActivity(MainActivity.class);
    Fragment list = TestApps.tapEntry(activity, "user_pref_dim_key");
    Thread loader = ReflectionHelpers.getField(list, "loadThread");
    assertTrue(loading.await(5, TimeUnit.SECONDS));

    // Popping the back stack while the loader is blocked detaches the fragment, so getActivity()
    // is null when loading resumes.
    activity.getSupportFragmentManager().popBackStackImmediate();
    TestApps.idle();
    assertNull(list.getActivity());
    Throwable[] failure = new Throwable[1];
    // Any exception escaping the loader is caught here instead of being lost on its own thread; a
    // null failure after join means it ended quietly.
    loader.setUncaughtExceptionHandler((thread, e) -> failure[0] = e);
    left.countDown();
    loader.join(5000);
    assertNull(failure[0]);
  }
}
