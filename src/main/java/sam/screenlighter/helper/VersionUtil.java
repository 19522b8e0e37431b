/*
 * Reports whether the device runs Android older than Lollipop (API 21).
 */
package sam.screenlighter.helper;

import android.os.Build;

public class VersionUtil {
  public static boolean isPreLollipop() {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
  }
}
