/*
 * Main screen that locks to portrait, makes sure the lighting service can run, and then shows the
 * settings fragment above the shared banner ad. Before Lollipop it starts LighterService directly.
 * On later versions it asks the user to turn on the accessibility service when that service is
 * off. The ad height from MainApplication pads the fragment container so the banner does not cover
 * the settings.
 */
package sam.screenlighter.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import sam.screenlighter.MainApplication;
import sam.screenlighter.R;
import sam.screenlighter.fragment.SettingFragment;
import sam.screenlighter.helper.AppHelper;
import sam.screenlighter.helper.VersionUtil;
import sam.screenlighter.log.DebugLog;
import sam.screenlighter.service.LighterService;

public class MainActivity extends AppCompatActivity
{
    private DebugLog logger = new DebugLog("MainActivity");

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);
        AppHelper.doNothing(this);

        // Before Lollipop the service is started here with the MainActivityLunch extra set. Later
        // versions rely on the accessibility setting instead.
        if (VersionUtil.isPreLollipop()) {
            Intent intent = new Intent(this, LighterService.class);
            intent.putExtra("MainActivityLunch", true);
            startService(intent);
        } else {
            if (!AppHelper.isAccessibilityEnabled(logger, getApplicationContext())) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button opens the system accessibility settings. The
                        // negative button just dismisses the dialog.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.accessibility_service_dialog_message));
                builder.setPositiveButton(android.R.string.yes, listener);
                builder.setNegativeButton(android.R.string.no, listener);
                builder.show();
            }
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fragment_container, SettingFragment.newInstance(), SettingFragment.class.getName());
        transaction.commit();

        MainApplication app = (MainApplication) getApplication();
        int adBannerHeight = app.getAdHeight();
        FrameLayout parent = findViewById(R.id.fragment_container);
        // The bottom padding equals the banner height, which is 0 when ads are disabled, so the
        // last settings stay visible above the ad.
        parent.setPadding(parent.getPaddingLeft(), parent.getPaddingTop(), parent.getPaddingRight(), adBannerHeight);
        AppHelper.attachBannerAd(this, R.id.main_layout);
    }

    @Override
    public void onDestroy()
    {
        // Releases the shared banner before the activity is torn down.
        AppHelper.destroyBannerAd(this);
        super.onDestroy();
    }
}
