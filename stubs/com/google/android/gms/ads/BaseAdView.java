// Stand-in for the Google Mobile Ads SDK's banner base view, which no registry here serves: the
// banner is a plain placeholder of its size, and nothing goes over the network.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class BaseAdView extends View {
  private AdSize adSize;
  private boolean loaded;

  BaseAdView(Context context) {
    super(context);
    setBackgroundColor(Color.rgb(96, 125, 139));
  }

  public void setAdSize(AdSize adSize) {
    this.adSize = adSize;
  }

  public AdSize getAdSize() {
    return adSize;
  }

  public void setAdUnitId(String adUnitId) {
  }

  public void loadAd(AdRequest request) {
    loaded = true;
    requestLayout();
  }

  // Releases the banner: it shows nothing from then on.
  public void destroy() {
    loaded = false;
    adSize = null;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    if (!loaded || adSize == null) {
      setMeasuredDimension(0, 0);
      return;
    }
    setMeasuredDimension(resolveSize(adSize.widthInPixels(getContext()), widthMeasureSpec), adSize.getHeightInPixels(getContext()));
  }
}
