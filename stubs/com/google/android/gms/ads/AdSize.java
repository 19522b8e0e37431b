// Stand-in for the Google Mobile Ads SDK, which no registry here serves: a banner's size in dp.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
  public static final int FULL_WIDTH = -1;

  private final int width;
  private final int height;

  public AdSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  // The banner for a width in dp: the standard 50, 60 or 90 dp high as the width allows.
  public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
    return new AdSize(widthDp, widthDp >= 728 ? 90 : widthDp >= 468 ? 60 : 50);
  }

  int widthInPixels(Context context) {
    return width == FULL_WIDTH ? context.getResources().getDisplayMetrics().widthPixels : toPixels(context, width);
  }

  // The height in pixels for the screen's density.
  public int getHeightInPixels(Context context) {
    return toPixels(context, height);
  }

  private static int toPixels(Context context, int dp) {
    return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
  }
}
