package sam.screenlighter.vendor;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import sam.screenlighter.log.Logger;

public class BrightnessHelper {
  // MIUI's own screen for one app's permissions.
  private static final String PERMISSION_EDITOR = "miui.intent.action.APP_PERM_EDITOR";

  /**
   * The platform client on Xiaomi devices (XiaomiSupport.create). Other devices have none.
   */
  public static class BrightnessRequest {
  }

  public static boolean isXiaomi(Object client) {
    return client instanceof BrightnessRequest;
  }

  public static boolean isSupported(Object client) {
    return isXiaomi(client);
  }

  /**
   * Opens the vendor's permission screen for this app. Throws ActivityNotFoundException where the
   * device has no such screen.
   */
  public static void requestPermission(Context context, BrightnessRequest request, Logger log) {
    Intent intent = new Intent(PERMISSION_EDITOR);
    intent.putExtra("extra_pkgname", context.getPackageName());
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    if (intent.resolveActivity(context.getPackageManager()) == null) {
      throw new ActivityNotFoundException(PERMISSION_EDITOR);
    }
    log.log("Open vendor permission screen for %s", context.getPackageName());
    context.startActivity(intent);
  }
}
