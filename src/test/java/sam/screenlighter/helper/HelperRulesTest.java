/*
 * Tests two helper rules: how a tapped app updates the bright or dim set, and how the default
 * input method is matched against a package name.
 */
package sam.screenlighter.helper;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sam.screenlighter.log.Logger;

@RunWith(RobolectricTestRunner.class)
public class HelperRulesTest {
  private static Intent choice(String app, boolean selected) {
    return new Intent().putExtra("AppNameKey", app).putExtra("AppSelectedKey", selected);
  }

  @Test
  public void updateSelectionAddsToOrRemovesFromTheSetOfItsMode() {
    Set<String> bright = new HashSet<>();
    Set<String> dim = new HashSet<>(Set.of("Maps"));
    // Mode 0 edits bright and 1 edits dim; selected adds, unselected removes. Trace: bright {}
    // gains Camera, dim {Maps} loses Maps then gains Books.
    AppSelectionSets.updateSelection(bright, dim, 0, choice("Camera", true));
    AppSelectionSets.updateSelection(bright, dim, 1, choice("Maps", false));
    AppSelectionSets.updateSelection(bright, dim, 1, choice("Books", true));
    assertEquals(Set.of("Camera"), bright);
    assertEquals(Set.of("Books"), dim);
    assertTrue(AppSelectionSets.contains(bright, "Camera"));
    assertFalse(AppSelectionSets.contains(bright, "Books"));
  }

  @Test
  public void defaultImeIsReadFromItsSettingAndSystemPackagesAlwaysCount() {
    Context context = RuntimeEnvironment.getApplication();
    ContentResolver resolver = context.getContentResolver();
    Logger log = new Logger("test");
    Settings.Secure.putString(resolver, Settings.Secure.DEFAULT_INPUT_METHOD, null);
    assertFalse(AppHelper.isDefaultIme(context, "com.keyboard", log));
    // With no default set, com.android.systemui still counts.
    assertTrue(AppHelper.isDefaultIme(context, "com.android.systemui", log));

    // A package/class value matches its package part, so com.keyboard passes and com.other fails.
    Settings.Secure.putString(resolver, Settings.Secure.DEFAULT_INPUT_METHOD, "com.keyboard/.Ime");
    assertTrue(AppHelper.isDefaultIme(context, "com.keyboard", log));
    assertFalse(AppHelper.isDefaultIme(context, "com.other", log));

    // A bare package name without a slash does not match, even for the same package.
    Settings.Secure.putString(resolver, Settings.Secure.DEFAULT_INPUT_METHOD, "com.keyboard");
    assertFalse(AppHelper.isDefaultIme(context, "com.keyboard", log));
  }
}
