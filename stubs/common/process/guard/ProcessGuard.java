// Stand-in for the process guard library, which no registry here serves: it tells the app's main
// process from its others.
package common.process.guard;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;

public class ProcessGuard {
  // True when this code runs in a process other than the app's main one.
  public static boolean shouldSkip(Context context) {
    String name = null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      name = Application.getProcessName();
    } else {
      ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
        if (info.pid == Process.myPid()) {
          name = info.processName;
        }
      }
    }
    return name != null && !name.equals(context.getPackageName());
  }

  // The guard has nothing to set up in the main process.
  public static void install(Application application) {
  }
}
