package sam.screenlighter.helper;

import androidx.preference.g;

public class DebugLog {
  public static void applyPreference(g preferences, int mode) {
  }

  public static void log(String s, Object... args) {
  }
}
