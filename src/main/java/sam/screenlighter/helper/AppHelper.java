/*
 * Static helpers for activities and services: build and start loading an ad banner sized to the
 * screen, hand a banner to or take it from the application object, read secure settings to tell
 * whether this app's accessibility service is on and whether a package is the default keyboard,
 * and turn launcher icons into fixed-size bitmap drawables. Callers should test isSupportedIcon
 * before scaleIcon, which handles only the two icon types that check accepts.
 */
package sam.screenlighter.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Arrays;
import java.util.List;

import sam.screenlighter.MainApplication;
import sam.screenlighter.R;
import sam.screenlighter.log.Logger;

public class AppHelper {

  /**
   * Packages that isDefaultIme accepts at once, before reading any setting.
   */
  private static final List<String> systemPackages = Arrays.asList(
      "com.android.systemui",
      "com.android.inputmethod.latin",
      // Samsung cocktail
      "com.samsung.android.app.cocktailbarservice"
  );

  /**
   * Converts the screen size from pixels to dp (pixels divided by density, e.g. 1080 px at density
   * 2.75 is about 393 dp) to choose the banner size. The ad starts loading right away, and the
   * view it returns is not yet attached to any layout.
   */
  public static AdView createBannerAd(Context ctx) {
    DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
    float density = metrics.density;
    float dpWidth = metrics.widthPixels / density;
    float dpHeight = metrics.heightPixels / density;

    AdView adView = new AdView(ctx);
    // Create an ad.
    AdSize adSize;
    // Screens taller than 720 dp get a fixed full-width banner 60 dp high, and shorter ones get an
    // anchored adaptive banner for the current orientation at the dp width.
    if (dpHeight > 720) {
      // Full width banner
      adSize = new AdSize(AdSize.FULL_WIDTH, 60);
    } else {
      adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(ctx, (int) dpWidth);
    }

    adView.setAdSize(adSize);
    adView.setAdUnitId(ctx.getResources().getString(R.string.banner_ad_unit_id));
    AdRequest adRequest = new AdRequest.Builder().build();
    adView.loadAd(adRequest);

    return adView;
  }

  public static void doNothing(AppCompatActivity activity) {
    // Do nothing
  }

  public static void destroyBannerAd(AppCompatActivity activity) {
    // The cast needs the app's Application object to be a MainApplication, otherwise it throws
    // ClassCastException.
    MainApplication mainApplication = (MainApplication) activity.getApplication();
    mainApplication.destroyAd();
  }

  public static void attachBannerAd(AppCompatActivity activity, int holderId) {
    MainApplication mainApplication = (MainApplication) activity.getApplication();
    // holderId must name a RelativeLayout in the activity's current content view, and
    // MainApplication places the banner into it.
    RelativeLayout adHolder = activity.findViewById(holderId);
    mainApplication.attachAd(adHolder);
  }

  public static boolean isAccessibilityEnabled(Logger log, Context context) {
    // Starts at 0, so a missing ACCESSIBILITY_ENABLED setting is logged and counts as disabled.
    int accessibilityEnabled = 0;
    try {
      accessibilityEnabled = Settings.Secure.getInt(context.getContentResolver(),
          Settings.Secure.ACCESSIBILITY_ENABLED);
    } catch (Settings.SettingNotFoundException e) {
      log.warn(e.getMessage());
    }

    if (accessibilityEnabled == 1) {
      String services = Settings.Secure.getString(context.getContentResolver(),
          Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
      if (services != null) {
        // Case-insensitive substring match of this app's package name against the colon-separated
        // list of enabled service components.
        return services.toLowerCase().contains(context.getPackageName().toLowerCase());
      }
    }

    return false;
  }

  public static boolean isDefaultIme(Context context, String packageName, Logger log) {
    if (AppHelper.systemPackages.contains(packageName)) {
      return true;
    }

    /*
     * Check default IME
     */
    String defaultIme = Settings.Secure.getString(
        context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);

    if (defaultIme == null) {
      log.log("Can't get default IME");
      return false;
    } else {
      log.log("Default IME: %s", defaultIme);
    }

    // DEFAULT_INPUT_METHOD holds a component name such as "pkg.ime/.ImeService", and only the part
    // before the slash ("pkg.ime") is compared with packageName.
    int indexOfSlash = defaultIme.indexOf('/');
    if (indexOfSlash == -1) {
      // Unparseable IME settings.
      return false;
    }

    String defaultImePkg = defaultIme.substring(0, indexOfSlash);

    return defaultImePkg.equals(packageName);
  }

  public static Drawable scaleIcon(String packageName, final Drawable icon, Context context, int size, int density, Logger log) {
    Drawable scaledIcon;
    Bitmap bitmap;

    // Adaptive icons have no backing bitmap, so they are drawn onto a new size-by-size ARGB
    // canvas. Their bounds must be set first, or they would draw into empty bounds.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && icon instanceof AdaptiveIconDrawable) {
      bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
      icon.draw(canvas);
      scaledIcon = new BitmapDrawable(context.getResources(), bitmap);
    } else {
      // Any other icon is cast to BitmapDrawable, so other drawable types must be filtered out
      // first. The given density is set on the source before it is scaled, with filtering, to size
      // by size.
      bitmap = ((BitmapDrawable) icon).getBitmap();
      bitmap.setDensity(density);
      Bitmap scaledBitmap = Bitmap.createScaledBitmap(
          bitmap, size, size, true);
      DebugLog.log("%s => %s (%d,%d) (%d,%d)",
          packageName, icon.getClass().getSimpleName(),
          bitmap.getWidth(), bitmap.getHeight(),
          scaledBitmap.getWidth(), scaledBitmap.getHeight());
      scaledIcon = new BitmapDrawable(context.getResources(), scaledBitmap);
    }

    return scaledIcon;
  }

  public static boolean isSupportedIcon(Drawable icon) {
    boolean supported = false;

    if (icon instanceof BitmapDrawable) {
      supported = true;
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && icon instanceof AdaptiveIconDrawable) {
      supported = true;
    }

    return supported;
  }
}
