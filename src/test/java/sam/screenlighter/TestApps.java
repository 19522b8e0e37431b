package sam.screenlighter;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import sam.screenlighter.fragment.AppSelectFragment;
import sam.screenlighter.fragment.SettingFragment;

/** Installs apps in Robolectric's package manager, opens the app lists and walks the views, for the tests. */
public class TestApps {
  public static void install(String packageName, String label, boolean system, boolean launchable) {
    PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = packageName;
    info.applicationInfo.nonLocalizedLabel = label;
    info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
    shadowOf(pm).installPackage(info);
    shadowOf(pm).setApplicationIcon(packageName, new BitmapDrawable(
        RuntimeEnvironment.getApplication().getResources(), Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
    if (launchable) {
      ComponentName main = new ComponentName(packageName, packageName + ".Main");
      shadowOf(pm).addActivityIfNotPresent(main);
      IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
      filter.addCategory(Intent.CATEGORY_LAUNCHER);
      shadowOf(pm).addIntentFilterForActivity(main, filter);
    }
  }

  /** Taps the settings entry with this key and returns the app list, which may still be loading. */
  public static Fragment tapEntry(FragmentActivity activity, String key) {
    FragmentManager fm = activity.getSupportFragmentManager();
    ((SettingFragment) fm.findFragmentByTag(SettingFragment.class.getName())).findPreference(key).performClick();
    idle();
    return fm.findFragmentByTag(AppSelectFragment.class.getName());
  }

  /** Taps the settings entry with this key and waits until the app list has loaded. */
  public static RecyclerView openAppList(FragmentActivity activity, String key) throws InterruptedException {
    Fragment list = tapEntry(activity, key);
    // Icons and labels load on a thread of their own.
    ((Thread) ReflectionHelpers.getField(list, "loadThread")).join(5000);
    idle();
    return list.getView().findViewById(R.id.app_list);
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  /** The first view of the given class under root, or null. */
  public static <T extends View> T find(View root, Class<T> type) {
    if (type.isInstance(root)) {
      return type.cast(root);
    }
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        T found = find(((ViewGroup) root).getChildAt(i), type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
