/*
 * Formats a message with String.format and writes it to logcat at debug level under the tag
 * DebugLog.
 */
package sam.screenlighter.helper;

import android.util.Log;

import androidx.preference.PreferenceFragmentCompat;

public class DebugLog {
  public static void applyPreference(PreferenceFragmentCompat preferences, int mode) {
  }

  public static void log(String s, Object... args) {
    Log.d("DebugLog", String.format(s, args));
  }
}
