/*
 * Picks a screen brightness level for whichever app comes to the foreground, driven by
 * accessibility window events rather than polling. Each window-state change resolves the package
 * to its label, and applyForApp maps a label in the bright set to level 2, one in the dim set to
 * 1, and anything else to 0; applyBrightness then pushes that level through the screen manager,
 * its notification and the saved state. A screen broadcast receiver turns monitoring off, forcing
 * level 0, when the screen goes dark, and turns it back on at unlock. On pre-Lollipop devices
 * onCreate, onStartCommand and onAccessibilityEvent all return early.
 */
package sam.screenlighter.service;

import android.accessibilityservice.AccessibilityService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import java.util.HashSet;
import java.util.Set;

import sam.screenlighter.MainApplication;
import sam.screenlighter.log.DebugLog;
import sam.screenlighter.helper.AppHelper;
import sam.screenlighter.helper.AppSelectionSets;
import sam.screenlighter.helper.VersionUtil;
import sam.screenlighter.screen.ScreenManager;
import sam.screenlighter.vendor.BrightnessHelper;
import sam.screenlighter.vendor.TimeoutScreenManager;

public class AccessibilityLighterService extends AccessibilityService {

    /**
     * Set true at the end of onCreate and false in onDestroy, so it reflects whether an instance
     * of this service is live in the process.
     */
    public static boolean serviceRunning = false;
    private enum ScreenState {
        On,
        Off
    }
    private ScreenState screenState = ScreenState.On;
    /**
     * Level restored from saved state in onCreate and used only to build the controller.
     */
    private int brightType = 0;
    private DebugLog logger;
    /**
     * Built once in onCreate; applyBrightness uses the manager returned by applyWakeLock for the
     * later steps, while this field keeps the instance created here.
     */
    private ScreenManager controller = null;

    /**
     * Hold app labels, not package names, and are handed to AppSelectionSets.updateSelection
     * without being reassigned, so any change made there has to happen on these same objects.
     */
    private Set<String> brightApps = null;
    private Set<String> dimApps = null;
    private BroadcastReceiver screenReceiver = null;
    /**
     * Shifted on every window-state change, so previousAppLabel names the app shown before the
     * current one.
     */
    private String currentAppLabel = null;
    private String previousAppLabel = null;

    /**
     * Cleared on screen-off; set again on unlock or on any view click, and window changes only
     * change brightness while it is true.
     */
    private boolean monitoringEnabled = true;


    public AccessibilityLighterService() {
        super();


    }

    /**
     * TimeoutScreenManager is chosen only when serviceKey is 0 and BrightnessHelper reports
     * support for serviceClient; every other case gets a plain ScreenManager.
     */
    private ScreenManager createController(int bright_type) {
        MainApplication app = (MainApplication) getApplication();
        if (app.serviceKey == 0 && BrightnessHelper.isSupported(app.serviceClient)) {
            return new TimeoutScreenManager(bright_type);
        } else {
            return new ScreenManager(bright_type);
        }
    }

    private void applyBrightness(int bright_type) {
        ScreenManager manager = controller.applyWakeLock(this, bright_type);
        manager.updateNotification(this, bright_type);
        manager.setState(bright_type);
        ScreenManager.saveState(this, bright_type);
    }

    /**
     * The bright set is checked first, so a label present in both sets gets level 2. With a null
     * package, as on the unlock path, a label in neither set returns without any change, leaving
     * in place the level 0 forced at screen-off.
     */
    private void applyForApp(String app_label, String package_name) {
        if (AppSelectionSets.contains(brightApps, app_label)) {
            // full brightness
            applyBrightness(2);
        } else if (AppSelectionSets.contains(dimApps, app_label)) {
            // dim
            applyBrightness(1);
        } else {
            if (package_name == null)
                return;

            // A keyboard window coming up leaves the current level alone instead of dropping it to
            // 0.
            if (AppHelper.isDefaultIme(AccessibilityLighterService
                    .this, package_name.toLowerCase(), logger))
                return;

            applyBrightness(0);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (VersionUtil.isPreLollipop()) {
            return START_NOT_STICKY;
        }

        if(intent == null) {
            // A null intent means the system restarted the service after killing it, and there is
            // no selection to update.
            return START_STICKY;
        }

        // -1 marks a missing extra; only an intent that carries a level updates the label sets.
        int bright_type = intent.getIntExtra("BrightTypeKey", -1);
        if (bright_type != -1) {
            AppSelectionSets.updateSelection(brightApps, dimApps, bright_type, intent);
        }

        return START_STICKY;
    }

    @Override
    public void onCreate() {
        if (VersionUtil.isPreLollipop()) {
            return;
        }

        logger = new DebugLog("AccessibilityLighterService");

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        // getStringSet returns null when the key was never saved; empty sets stand in, so lookups
        // always get a set.
        brightApps = pref.getStringSet("PrefBrightApp", null);
        dimApps = pref.getStringSet("PrefDimApp", null);
        if (brightApps == null)
            brightApps = new HashSet<>();
        if (dimApps == null)
            dimApps = new HashSet<>();


        brightType = ScreenManager.readSavedState(this);
        controller = createController(brightType);



        // Screen-off disables monitoring and user-present re-enables it, both handled by
        // ScreenReceiver.
        IntentFilter screenIntentFilter = new IntentFilter();
        screenIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenIntentFilter.addAction(Intent.ACTION_USER_PRESENT);
        screenReceiver = new ScreenReceiver();
        registerReceiver(screenReceiver, screenIntentFilter);

        try {
            // The timeout is only read for the log; a missing setting is logged and ignored.
            int screenOffTimeout = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
            logger.log("screenOffTimeout %d", screenOffTimeout);
        } catch (Settings.SettingNotFoundException e) {
            logger.log("Setting Not Found: %s", e.getMessage());
        }

        logger.log("AccessibilityLighterService create");

        serviceRunning = true;
    }

    @Override
    public void onDestroy() {
        logger.log("AccessibilityLighterService destroy");
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(screenReceiver);
        serviceRunning = false;
        super.onDestroy();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (VersionUtil.isPreLollipop()) {
            return;
        }

        int eventType = event.getEventType();
        if(eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            CharSequence pkgNameSeq = event.getPackageName();
            if(pkgNameSeq == null)
                return;

            String packageName = pkgNameSeq.toString();
            PackageManager pm = getPackageManager();
            ApplicationInfo appInfo;
            try {
                // A package the manager cannot resolve ends handling of the event without touching
                // the labels.
                appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                return;
            }

            CharSequence labelSeq = pm.getApplicationLabel(appInfo);
            if (labelSeq == null)
                return;

            String appLabel = labelSeq.toString();

            // Both labels are updated even when monitoring is off, so the unlock path sees the
            // latest history.
            previousAppLabel = currentAppLabel;
            currentAppLabel = appLabel;

            logger.log("App %s user %b inBright %b", packageName, monitoringEnabled, AppSelectionSets.contains(brightApps, appLabel));

            if (monitoringEnabled) {
                applyForApp(appLabel, packageName);
            }
        } else if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) {
            logger.log("TYPE_VIEW_CLICKED");
            // Any click turns monitoring back on, so the next window change after screen-off is
            // applied even without a user-present broadcast.
            if (!monitoringEnabled) {
                monitoringEnabled = true;
            }
        }
    }

    @Override
    public void onInterrupt() {
    }

    private class ScreenReceiver extends BroadcastReceiver {

        public ScreenReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case Intent.ACTION_USER_PRESENT: {
                    logger.log("Receive user present event, %s", currentAppLabel);
                    monitoringEnabled = true;
                    // Reapplies the level for the app shown before the current one, passing no
                    // package name.
                    applyForApp(previousAppLabel, null);

                    break;
                }
                case Intent.ACTION_SCREEN_OFF: {
                    // Cleared before forcing level 0, so window events arriving while the screen
                    // is off do not raise it again.
                    monitoringEnabled = false;

                    screenState = ScreenState.Off;
                    applyBrightness(0);

                    logger.log("Receive screen off event");

                    break;
                }
            }
        }
    }
}
