/*
 * Application start-up that prepares a single banner ad shared across screens, picks a
 * vendor-specific service client from the device maker, and schedules an hourly
 * ServiceAliveCheckWorker. The banner view is owned here: activities move it into their layout
 * with attachAd, release it with destroyAd and read getAdHeight to leave room for it. serviceKey
 * and serviceClient are public so other code can read the chosen client once onCreate has run. It
 * also supplies the WorkManager configuration.
 */
package sam.screenlighter;

import android.app.Application;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.work.Configuration;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.MobileAds;

import common.process.guard.ProcessGuard;

import java.util.concurrent.TimeUnit;

import sam.screenlighter.helper.AppHelper;
import sam.screenlighter.helper.ServiceAliveCheckWorker;
import sam.screenlighter.log.DebugLog;
import sam.screenlighter.log.ServiceSelector;

public class MainApplication extends Application implements Configuration.Provider
{
    public int serviceKey;
    public Object serviceClient;

    private BaseAdView adView;
    private int adHeight;
    private RelativeLayout.LayoutParams adLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    private String logTag = "Application";
    private DebugLog logger = new DebugLog(logTag);

    /**
     * When false, every ad method returns early and adHeight stays 0.
     */
    private boolean adsEnabled = true;

    /**
     * Expects adView to be set. After this clears it, attachAd creates a fresh banner on its next
     * call.
     */
    public void destroyAd() {
        if (!adsEnabled) return;
        if (adView.getParent() != null) {
            ((ViewGroup)adView.getParent()).removeView(adView);
        }
        adView.destroy();
        adView = null;
    }

    public int getAdHeight() {
        return adHeight;
    }

    /**
     * A view can have only one parent, so the banner is detached from any earlier screen before
     * addView.
     */
    public void attachAd(RelativeLayout parent) {
        if (!adsEnabled) return;
        if (adView == null) {
            adView = AppHelper.createBannerAd(this);
        }
        if (adView.getParent() != null) {
            ((ViewGroup)adView.getParent()).removeView(adView);
        }
        parent.addView(adView, adLayoutParams);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // When ProcessGuard.shouldSkip returns true, the rest of start-up is not run in this
        // process, including ads, service selection and work scheduling.
        if (ProcessGuard.shouldSkip(this)) return;
        ProcessGuard.install(this);

        if (adsEnabled) {
            MobileAds.initialize(getApplicationContext());
            adView = AppHelper.createBannerAd(this);
            // The rule is added once because the same layout params object is reused on every
            // attachAd.
            adLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            adHeight = adView.getAdSize().getHeightInPixels(getApplicationContext());
        }

        ServiceSelector selector = new ServiceSelector(logger);
        serviceKey = selector.getPlatformKey();
        serviceClient = selector.createService(serviceKey);

        // Runs the check once an hour, with the first run two minutes after scheduling.
        PeriodicWorkRequest task = new PeriodicWorkRequest.Builder(ServiceAliveCheckWorker.class, 1, TimeUnit.HOURS)
                .setInitialDelay(2, TimeUnit.MINUTES)
                .build();
        // Because the name is unique and the policy is REPLACE, each app start swaps out any
        // request already scheduled under this name.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(ServiceAliveCheckWorker.class.getName(), ExistingPeriodicWorkPolicy.REPLACE, task);
    }

    // WorkManager starts on demand from this configuration, so no start-up provider is needed.
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
