/*
 * Keeps two package-name selection sets in step with intents that carry an app name and a selected
 * flag. Every read and write locks on the set itself, so threads sharing these sets see consistent
 * contents.
 */
package sam.screenlighter.helper;

import android.content.Intent;

import java.util.Set;

public class AppSelectionSets {
  public static void updateSelection(
      Set<String> filteredApp, Set<String> navApp,
      int mode, Intent intent) {
    Set<String> selectionSet;
    // Mode 0 picks filteredApp and mode 1 picks navApp. Any other mode leaves selectionSet null,
    // and the synchronized block then throws NullPointerException, so callers must pass 0 or 1.
    switch (mode) {
      case 0:
        selectionSet = filteredApp;
        break;
      case 1:
        selectionSet = navApp;
        break;
      default:
        selectionSet = null;
    }

    String appName = intent.getStringExtra("AppNameKey");
    boolean isSelected = intent.getBooleanExtra("AppSelectedKey", false);

    synchronized (selectionSet) {
      if (isSelected) {
        selectionSet.add(appName);
      } else {
        selectionSet.remove(appName);
      }
    }
  }

  public static boolean contains(Set<String> selectionSet, String packageName) {
    boolean contains;
    synchronized (selectionSet) {
      contains = selectionSet.contains(packageName);
    }

    return contains;
  }
}
