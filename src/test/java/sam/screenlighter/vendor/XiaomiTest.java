/*
 * Runs the app with the manufacturer set to Xiaomi and repeats MainApplication.onCreate so the
 * vendor check sees it. Several flows are covered. Write-settings permission is requested through
 * the system screen, or through the MIUI permission editor once that editor resolves. A one-time
 * prompt appears after the accessibility service is on and leads to an autostart list and guide,
 * and the menu entry also opens that list. Choosing dim apps shows a snackbar. The service raises
 * the screen-off timeout instead of taking a wake lock. Write-settings permission is simulated by
 * setting the app-op mode.
 */
package sam.screenlighter.vendor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.FragmentManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import sam.screenlighter.MainApplication;
import sam.screenlighter.R;
import sam.screenlighter.TestApps;
import sam.screenlighter.activity.MainActivity;
import sam.screenlighter.fragment.AppSelectFragment;
import sam.screenlighter.fragment.SettingFragment;
import sam.screenlighter.service.AccessibilityLighterService;

@RunWith(RobolectricTestRunner.class)
public class XiaomiTest {
  private MainApplication app;

  @Before
  public void startOnXiaomi() {
    ShadowBuild.setManufacturer("Xiaomi");
    app = (MainApplication) RuntimeEnvironment.getApplication();
    // Called again after the manufacturer change, since the application already existed when
    // @Before ran.
    app.onCreate();
  }

  private void writeSettings(int mode) {
    AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
    // Sets OP_WRITE_SETTINGS for this app's uid and package; MODE_ERRORED denies it and
    // MODE_ALLOWED grants it.
    shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
  }

  private static void clickYes() {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    TestApps.idle();
  }

  @Test
  public void brightAppsAskForWriteSettingsThroughVendorOrSystemScreen() {
    assertTrue(BrightnessHelper.isXiaomi(app.serviceClient));
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    FragmentManager fm = activity.getSupportFragmentManager();
    SettingFragment settings = (SettingFragment) fm.findFragmentByTag(SettingFragment.class.getName());
    // Permission is denied, so choosing the bright list should ask first.
    writeSettings(AppOpsManager.MODE_ERRORED);

    settings.findPreference("user_pref_bright_key").performClick();
    clickYes();
    // No MIUI editor is registered yet, so the system write-settings screen is started for this
    // package through the activity.
    Intent system = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, system.getAction());
    assertEquals("package:sam.screenlighter", system.getDataString());

    // Registers an activity answering the MIUI editor action in the default category, so the next
    // request resolves to it and is started through the application context.
    ComponentName editor = new ComponentName("com.miui.securitycenter", "Editor");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(editor);
    IntentFilter filter = new IntentFilter("miui.intent.action.APP_PERM_EDITOR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(editor, filter);
    settings.findPreference("system_pref_bright_key").performClick();
    clickYes();
    Intent vendor = shadowOf(app).getNextStartedActivity();
    assertEquals("miui.intent.action.APP_PERM_EDITOR", vendor.getAction());
    assertEquals("sam.screenlighter", vendor.getStringExtra("extra_pkgname"));

    // Permission is granted before the system screen's result arrives, and the app list fragment
    // is then expected to open.
    writeSettings(AppOpsManager.MODE_ALLOWED);
    shadowOf(activity).receiveResult(system, Activity.RESULT_OK, null);
    TestApps.idle();
    assertNotNull(fm.findFragmentByTag(AppSelectFragment.class.getName()));
  }

  @Test
  public void promptOnceAfterAccessibilityIsOnThenAutostartListAndGuide() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    FragmentManager fm = controller.get().getSupportFragmentManager();
    ContentResolver resolver = app.getContentResolver();
    // Marks this app's accessibility service as enabled; the lifecycle is cycled so resume sees
    // the change.
    Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1);
    Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "sam.screenlighter/.service.AccessibilityLighterService");
    controller.pause().stop().restart().start().resume();
    TestApps.idle();
    XiaomiSettingPromptDialog prompt = (XiaomiSettingPromptDialog) fm.findFragmentByTag(XiaomiSettingPromptDialog.class.getName());
    ((AlertDialog) prompt.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    TestApps.idle();

    XiaomiAutostartListFragment list = (XiaomiAutostartListFragment) fm.findFragmentByTag(XiaomiAutostartListFragment.class.getName());
    assertTrue(list.isVisible());
    ListView items = list.getListView();
    assertEquals("Autostart", ((TextView) items.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
    // Clicking the first entry replaces the list with the guide, whose image container children 1,
    // 3 and 5 must carry drawables.
    items.performItemClick(items.getChildAt(0), 0, 0);
    TestApps.idle();
    XiaomiAutostartGuideFragment guide = (XiaomiAutostartGuideFragment) fm.findFragmentByTag(XiaomiAutostartGuideFragment.class.getName());
    assertTrue(guide.isVisible());
    assertFalse(list.isVisible());
    for (int child : new int[] {1, 3, 5}) {
      assertNotNull(((ImageView) ((ViewGroup) guide.getView().findViewById(R.id.guide_image_container)).getChildAt(child)).getDrawable());
    }

    // Pops the guide and the list, then resumes again: the prompt must not come back, as it is
    // shown once.
    fm.popBackStackImmediate();
    fm.popBackStackImmediate();
    controller.pause().stop().restart().start().resume();
    TestApps.idle();
    assertNull(fm.findFragmentByTag(XiaomiSettingPromptDialog.class.getName()));
  }

  @Test
  public void menuOpensTheAutostartList() {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    // TestApps.find locates the ActionMenuView in the decor view; performIdentifierAction returns
    // true when the item was handled.
    Menu menu = TestApps.find(activity.getWindow().getDecorView(), ActionMenuView.class).getMenu();
    assertTrue(menu.performIdentifierAction(R.id.show_matters_need_attention, 0));
    TestApps.idle();
    assertTrue(activity.getSupportFragmentManager().findFragmentByTag(XiaomiAutostartListFragment.class.getName()).isVisible());
  }

  @Test
  public void dimChoiceShowsThePrompt() throws Exception {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    // Opening the dim list on Xiaomi shows a snackbar with the vendor prompt text.
    TestApps.openAppList(activity, "user_pref_dim_key");
    TextView prompt = activity.findViewById(com.google.android.material.R.id.snackbar_text);
    assertEquals(app.getString(R.string.dim_xiaomi_prompt), prompt.getText().toString());
  }

  @Test
  public void serviceRaisesTheScreenTimeoutInsteadOfAWakeLock() throws Exception {
    TestApps.install("com.bright", "Bright", false, true);
    TestApps.install("com.other", "Other", false, true);
    writeSettings(AppOpsManager.MODE_ALLOWED);
    ContentResolver resolver = app.getContentResolver();
    // Starts from a 30000 ms timeout; with the bright app in front it becomes Integer.MAX_VALUE
    // and no wake lock exists, and another app restores 30000.
    Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 30000);
    AccessibilityLighterService service = Robolectric.buildService(AccessibilityLighterService.class).create()
        .withIntent(new Intent().putExtra("BrightTypeKey", 0).putExtra("AppNameKey", "Bright").putExtra("AppSelectedKey", true))
        .startCommand(0, 1).get();
    AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
    event.setPackageName("com.bright");
    service.onAccessibilityEvent(event);
    assertEquals(Integer.MAX_VALUE, Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT));
    assertNull(ShadowPowerManager.getLatestWakeLock());
    event.setPackageName("com.other");
    service.onAccessibilityEvent(event);
    assertEquals(30000, Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT));
  }
}
