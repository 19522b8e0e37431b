/*
 * Sets screen brightness from a one-second polling loop that asks the system for the foreground
 * app and checks its label against the bright and dim sets loaded from preferences. Levels are 2
 * for bright, 1 for dim and 0 otherwise, and each level is pushed through the screen manager, its
 * notification and the saved state. A screen broadcast receiver stops the polling thread on
 * screen-off and starts a fresh one on screen-on. Below Lollipop the top running task gives the
 * package; on Lollipop itself the running processes are scanned; from 5.1 on an empty string comes
 * back, which is not null and so still goes through the label lookup.
 */
package sam.screenlighter.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import sam.screenlighter.log.DebugLog;
import sam.screenlighter.log.FileLog;
import sam.screenlighter.helper.AppHelper;
import sam.screenlighter.helper.AppSelectionSets;
import sam.screenlighter.screen.ScreenManager;

public class LighterService extends Service {
    private DebugLog logger;
    /**
     * Read when a MonitorThread object is constructed. onCreate starts the first thread before
     * onStartCommand runs, so a value restored there only reaches threads created on a later
     * screen-on.
     */
    private int brightType = 0;

    private Set<String> brightApps = null;
    private Set<String> dimApps = null;
    private MonitorThread monitorThread = null;
    private BroadcastReceiver screenReceiver = null;

    public LighterService() {
        super();

    }

    /**
     * Writes to logcat and also to the file log.
     */
    void logMessage(String message) {
        Log.d("LighterService", message);
        FileLog.writeLog(message);
    }

    private class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                stopMonitor();
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                startMonitor();
            }
        }
    }

    private class MonitorThread extends Thread {
        private int pollIntervalMs = 1000;
        /**
         * Volatile because stopLoop runs on the receiver's thread while run reads the flag on the
         * monitor thread.
         */
        private volatile boolean running = true;
        /**
         * Takes brightType at the moment the thread object is created.
         */
        private ScreenManager controller = new ScreenManager(brightType);

        private String getAppLabel(String package_name, PackageManager pm) {
            try {
                ApplicationInfo ai = pm.getApplicationInfo(package_name, PackageManager.GET_META_DATA);
                return pm.getApplicationLabel(ai).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // An unresolvable package yields an empty label, which is then checked against the
                // sets like any other.
                return "";
            }
        }

        private String getForegroundPackage(ActivityManager am, PackageManager pm) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return getTopTaskPackage(am, pm);
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                return getTopProcessPackage(am, pm);
            }

            return "";
        }

        private String getTopTaskPackage(ActivityManager am, PackageManager pm) {
            List<ActivityManager.RunningTaskInfo>  list = am.getRunningTasks(1);
            // Assumes getRunningTasks returns at least one entry.
            ActivityManager.RunningTaskInfo info = list.get(0);
            return info.topActivity.getPackageName();
        }

        private String getTopProcessPackage(ActivityManager am, PackageManager pm) {
            List<ActivityManager.RunningAppProcessInfo> appProcessInfos
                    = am.getRunningAppProcesses();

            Field processStateField = null;
            try {
                // If the lookup fails the field stays null, getInt then throws, that is swallowed,
                // and no process is accepted, so the method returns null.
                processStateField = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
            } catch (Exception e) {

            }

            ActivityManager.RunningAppProcessInfo foregroundApp = null;

            for (ActivityManager.RunningAppProcessInfo info : appProcessInfos) {
                Log.d("AppQueryThread", info.processName);
                if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                        info.importanceReasonCode == ActivityManager.RunningAppProcessInfo.REASON_UNKNOWN) {
                    Integer processState = null;
                    try {
                        processState = processStateField.getInt(info);
                    } catch (Exception e) {
                    }

                    // Only a foreground process whose processState reads 2 is accepted, and the
                    // first match ends the scan.
                    if (processState != null && processState == 2) {
                        foregroundApp = info;
                        break;
                    }
                }
            }

            // Returns the process name; null skips this poll entirely.
            return foregroundApp != null ? foregroundApp.processName : null;
        }

        public void stopLoop() {
            // Only clears the flag; the loop ends after its current sleep, up to one interval
            // later.
            running = false;
        }

        @Override
        public void run() {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            PackageManager pm = getPackageManager();

            while (running) {
                String foreground_package = getForegroundPackage(am, pm);

                if (foreground_package != null) {
                    if (!AppHelper.isDefaultIme(LighterService.this,
                            foreground_package.toLowerCase(), logger)) {
                        String app_label = getAppLabel(foreground_package, pm);

                        if (AppSelectionSets.contains(brightApps, app_label)) {
                            // Bright is checked before dim, so a label in both sets gets level 2.
                            ScreenManager ctrl = controller.applyWakeLock(LighterService.this, 2);
                            ctrl.updateNotification(LighterService.this, 2);
                            ctrl.setState(2);
                            ScreenManager.saveState(LighterService.this, 2);
                        } else if (AppSelectionSets.contains(dimApps, app_label)) {
                            ScreenManager ctrl = controller.applyWakeLock(LighterService.this, 1);
                            ctrl.updateNotification(LighterService.this, 1);
                            ctrl.setState(1);
                            ScreenManager.saveState(LighterService.this, 1);
                        } else {
                            ScreenManager ctrl = controller.applyWakeLock(LighterService.this, 0);
                            ctrl.updateNotification(LighterService.this, 0);
                            ctrl.setState(0);
                            ScreenManager.saveState(LighterService.this, 0);
                        }
                    }
                }

                // An interruption just ends the sleep early, and the loop then rechecks the flag.
                try {
                    Thread.sleep(pollIntervalMs);
                } catch (InterruptedException e) {

                }
            }

            // After the loop ends, the wake lock and notification fall back to level 0 through the
            // thread's own controller.
            controller.applyWakeLock(LighterService.this, 0);
            controller.updateNotification(LighterService.this, 0);
        }
    }

    private void startMonitor() {
        // start the query app thread
        if (monitorThread == null) {
            monitorThread = new MonitorThread();
            monitorThread.start();
        }
    }

    private void stopMonitor() {
        if (monitorThread != null) {
            monitorThread.stopLoop();
            monitorThread = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent == null) {
            logMessage("service restart");
            // A null intent means a restart after the process was killed, so the saved level is
            // restored.
            brightType = ScreenManager.readSavedState(this);
            return START_STICKY;
        }

        // A start from the main activity changes nothing beyond keeping the service running.
        boolean mainActivityLunch = intent.getBooleanExtra("MainActivityLunch", false);
        if (mainActivityLunch) {
            return START_STICKY;
        }

        boolean bootCompleted = intent.getBooleanExtra(Intent.ACTION_BOOT_COMPLETED, false);
        // Boot starts skip the selection update, and only other starts carrying a level change the
        // label sets.
        if (!bootCompleted) {
            int bright_type = intent.getIntExtra("BrightTypeKey", -1);
            if (bright_type != -1) {
                AppSelectionSets.updateSelection(brightApps, dimApps, bright_type, intent);
            }
        }

        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        logger = new DebugLog("LighterService");

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Missing keys give null sets, replaced by empty ones so label checks always have a set.
        brightApps  = pref.getStringSet("PrefBrightApp", null);
        dimApps = pref.getStringSet("PrefDimApp", null);

        if (brightApps == null)
            brightApps = new HashSet<>();
        if (dimApps == null)
            dimApps = new HashSet<>();

        // Polling starts at creation whatever the current screen state is.
        startMonitor();
        // register screen state change event
        IntentFilter screenIntentFilter = new IntentFilter();
        screenIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenReceiver = new ScreenStateReceiver();
        registerReceiver(screenReceiver, screenIntentFilter);

        logMessage("LighterService onCreate");
    }

    @Override
    public void onDestroy() {
        logMessage("onDestroy");
        // The loop is stopped first, then the receiver is removed so no later screen-on can start
        // a new thread.
        stopMonitor();
        unregisterReceiver(screenReceiver);

        super.onDestroy();
    }
}
