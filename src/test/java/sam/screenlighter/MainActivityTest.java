/*
 * Robolectric tests of app start and MainActivity: the application's initial state and scheduled
 * check, the settings screen with its bottom banner, and the accessibility prompt shown or
 * skipped.
 */
package sam.screenlighter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.provider.Settings;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.gms.ads.AdView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import sam.screenlighter.activity.MainActivity;
import sam.screenlighter.fragment.SettingFragment;
import sam.screenlighter.helper.ServiceAliveCheckWorker;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startShowsTheFourSettingsAboveTheBannerAndQueuesTheCheck() throws Exception {
    MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    // Checked before any activity exists, so these values and the enqueued work come from
    // application start alone.
    assertEquals(9999, app.serviceKey);
    assertNull(app.serviceClient);
    // Unique work is looked up by the worker's class name; the first entry must be waiting to run.
    List<WorkInfo> work = WorkManager.getInstance(app)
        .getWorkInfosForUniqueWork(ServiceAliveCheckWorker.class.getName()).get();
    assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());

    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    SettingFragment settings = (SettingFragment) activity.getSupportFragmentManager()
        .findFragmentByTag(SettingFragment.class.getName());
    for (String key : new String[] {"user_pref_bright_key", "user_pref_dim_key", "system_pref_bright_key", "system_pref_dim_key"}) {
      assertTrue(settings.findPreference(key).isVisible());
    }
    RelativeLayout main = activity.findViewById(R.id.main_layout);
    // The banner is taken as the layout's last child and must be pinned to the parent's bottom.
    View banner = main.getChildAt(main.getChildCount() - 1);
    assertTrue(banner instanceof AdView);
    assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) banner.getLayoutParams()).getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
    assertTrue(app.getAdHeight() > 0);
    // The fragment container's bottom padding equals the banner height, so the settings list ends
    // where the banner begins.
    assertEquals(app.getAdHeight(), activity.findViewById(R.id.fragment_container).getPaddingBottom());
    assertEquals(app.getAdHeight(), banner.getHeight());
  }

  @Test
  public void accessibilityOffPromptsAndYesOpensItsSettings() {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    // With accessibility left off, as Robolectric starts, setting up the activity leaves this
    // dialog showing.
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Idling runs the click's queued work before the started activity is read.
    TestApps.idle();
    assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
  }

  @Test
  public void accessibilityOnNoPrompt() {
    ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    // Turning accessibility on and listing the app's service as package/class makes the activity
    // skip the prompt, so no dialog exists.
    Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1);
    Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        "sam.screenlighter/sam.screenlighter.service.AccessibilityLighterService");
    Robolectric.setupActivity(MainActivity.class);
    assertNull(ShadowDialog.getLatestDialog());
  }
}
