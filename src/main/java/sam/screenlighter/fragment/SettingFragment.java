/*
 * Shows the main preference screen, whose four entries open AppSelectFragment for the bright or
 * dim list of user or system apps. When serviceKey is 0 and BrightnessHelper.isXiaomi accepts
 * serviceClient, the two bright entries first need permission to write system settings: with it
 * the list opens, without it a dialog asks, a vendor request is tried, and if that throws the
 * system settings screen is launched and its result is checked in onActivityResult. Each list is
 * pushed over this fragment with a hide-and-add transaction on the back stack, and onHiddenChanged
 * restores the title on return. Under the same condition onStart shows a one-time prompt once
 * accessibility is enabled, and an extra menu opens an autostart list.
 */
package sam.screenlighter.fragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.snackbar.Snackbar;

import sam.screenlighter.MainApplication;
import sam.screenlighter.R;
import sam.screenlighter.helper.AppHelper;
import sam.screenlighter.log.DebugLog;
import sam.screenlighter.vendor.BrightnessHelper;
import sam.screenlighter.vendor.XiaomiAutostartListFragment;
import sam.screenlighter.vendor.XiaomiSettingPromptDialog;

public class SettingFragment extends PreferenceFragmentCompat {

    /**
     * A separate file named my_preference, distinct from the default preferences that hold the app
     * sets; it stores the showedXiaomiPrompt flag.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Computed once in onCreate; gates the onStart prompt and the options menu.
     */
    private boolean xiaomiAllowed;
    /**
     * Per-instance guard so the prompt is queued at most once even while the persisted flag is not
     * yet set.
     */
    private boolean xiaomiPromptShown;
    private boolean pendingXiaomiDialog;
    private DebugLog logger = new DebugLog("SettingFragment");
    /**
     * The first onStart after creation is skipped, so the prompt check runs only on later starts.
     */
    private boolean firstVisit = true;

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    public SettingFragment() {
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void handleWriteSettingsPermission(final int type, final Object request) {
        final Context context = getActivity().getApplicationContext();
        // Settings.System.canWrite exists from API 23, hence the TargetApi annotation.
        boolean canWriteSetting = Settings.System.canWrite(context);
        if (canWriteSetting) {
            if (type == 0) {
                openBrightAppSelect();
            } else {
                openSystemAppSelect();
            }
            return;
        }

        /**
         * Falls back to the system write settings screen, whose result arrives in
         * onActivityResult(int, int, Intent).
         */
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button acts; other dismissals leave the screen as it was.
                if (which != DialogInterface.BUTTON_POSITIVE) {
                    return;
                }

                try {
                    BrightnessHelper.requestPermission(getActivity().getApplicationContext(),
                            (BrightnessHelper.BrightnessRequest) request, logger);
                } catch (Exception e) {
                    // Fallback when the vendor request throws: request code 1 or 2 records which
                    // list onActivityResult should open if permission is then granted.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + getActivity().getPackageName()));

                    int requestCode;
                    if (type == 0) {
                        requestCode = 1;
                    } else {
                        requestCode = 2;
                    }
                    startActivityForResult(intent, requestCode);
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String message = getString(R.string.request_write_settings_msg);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.yes, listener);
        builder.show();
    }

    /**
     * Hiding instead of replacing keeps this fragment and its state; popping the back stack shows
     * it again. The animations slide the new screen in from the right while this one holds, and
     * reverse on back; the slide-in is the enter animation AppSelectFragment waits for.
     */
    private void openAppSelect(int brightType, int appType) {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        FragmentTransaction trans = manager.beginTransaction();
        int enterAnimation = R.anim.slide_in_right;
        int exitAnimation = R.anim.slide_out_left;
        trans.setCustomAnimations(enterAnimation, R.anim.slide_out_hold,
                R.anim.slide_in_hold, exitAnimation);
        trans.hide(this);
        Fragment fragment = AppSelectFragment.newInstance(brightType, appType);
        trans.add(R.id.fragment_container, fragment, AppSelectFragment.class.getName());
        trans.addToBackStack(null);
        trans.commit();
    }

    private void showWriteSettingsReason() {
        Snackbar s = Snackbar.make(getView(), getString(R.string.write_settings_reason_prompt), Snackbar.LENGTH_SHORT);
        s.show();
    }

    @Override
    public void onStart() {
        super.onStart();

        logger.log("SettingFragment mFirstVisit: %b", firstVisit);
        if (firstVisit) {
            firstVisit = false;
            return;
        }

        // Only in the Xiaomi case, and only if this instance has not queued the prompt yet.
        if (!xiaomiAllowed || xiaomiPromptShown) {
            return;
        }

        if (!isAdded()) {
            return;
        }

        boolean showedXiaomiPrompt = prefs.getBoolean("showedXiaomiPrompt", false);
        // The persisted flag is committed before the dialog is shown, so the prompt appears once
        // across launches, not just once per instance.
        if (AppHelper.isAccessibilityEnabled(logger, getActivity().getApplicationContext()) && !showedXiaomiPrompt) {
            prefsEditor.putBoolean("showedXiaomiPrompt", true).commit();
            xiaomiPromptShown = true;
            pendingXiaomiDialog = true;
        }

        if (!pendingXiaomiDialog) {
            return;
        }

        XiaomiSettingPromptDialog dialog = XiaomiSettingPromptDialog.newInstance();
        FragmentManager manager = getActivity().getSupportFragmentManager();
        dialog.show(manager, XiaomiSettingPromptDialog.class.getName());
        // Cleared after showing so a later start does not show the dialog again.
        pendingXiaomiDialog = false;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preference, rootKey);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Remove the dividers between preferences.
        setDivider(null);
    }

    /**
     * Bright list (type 0) of system apps (app type 1).
     */
    public void openSystemAppSelect() {
        openAppSelect(0, 1);
    }

    /**
     * Bright list (type 0) of user apps (app type 0).
     */
    public void openBrightAppSelect() {
        openAppSelect(0, 0);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        boolean havePermission;
        // Only request codes 1 and 2 from the fallback are handled; if permission is still missing
        // the user gets a Snackbar explaining why it is needed.
        switch (requestCode) {
            case 1:
                havePermission = Settings.System.canWrite(getActivity().getApplicationContext());
                if (havePermission) {
                    openBrightAppSelect();
                    return;
                }
                break;
            case 2:
                havePermission = Settings.System.canWrite(getActivity().getApplicationContext());
                if (havePermission) {
                    openSystemAppSelect();
                    return;
                }
                break;
            default:
                return;
        }

        showWriteSettingsReason();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // PreferenceFragmentCompat's onCreate runs onCreatePreferences, so the preferences are
        // inflated before findPreference is called below.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        prefs = getActivity().getSharedPreferences("my_preference", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        MainApplication app = (MainApplication) getActivity().getApplication();
        // The click listeners recheck the same condition at click time rather than reading this
        // field.
        xiaomiAllowed = (app.serviceKey == 0 && BrightnessHelper.isXiaomi(app.serviceClient));

        Preference brightPref = findPreference("user_pref_bright_key");
        brightPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                MainApplication app = (MainApplication) getActivity().getApplication();
                if (app.serviceKey == 0 && BrightnessHelper.isXiaomi(app.serviceClient)) {
                    SettingFragment.this.handleWriteSettingsPermission(0, app.serviceClient);
                } else {
                    SettingFragment.this.openBrightAppSelect();
                }

                return true;
            }
        });

        Preference dimPref = findPreference("user_pref_dim_key");
        dimPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The dim lists open directly with no write-settings check.
                SettingFragment.this.openAppSelect(1, 0);
                return true;
            }
        });

        Preference systemBrightPref = findPreference("system_pref_bright_key");
        systemBrightPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                MainApplication app = (MainApplication) getActivity().getApplication();
                if (app.serviceKey == 0 && BrightnessHelper.isXiaomi(app.serviceClient)) {
                    SettingFragment.this.handleWriteSettingsPermission(1, app.serviceClient);
                } else {
                    SettingFragment.this.openSystemAppSelect();
                }

                return true;
            }
        });

        Preference systemDimPref = findPreference("system_pref_dim_key");
        systemDimPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                SettingFragment.this.openAppSelect(1, 1);
                return true;
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The extra menu is only added in the Xiaomi case.
        if (!xiaomiAllowed) {
            return;
        }

        inflater.inflate(R.menu.main_menu, menu);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        AppCompatActivity context;
        if (!hidden) {
            context = (AppCompatActivity) getActivity();
            context.getSupportActionBar().setTitle(R.string.app_name);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.show_matters_need_attention) {
            FragmentManager manager = getActivity().getSupportFragmentManager();
            FragmentTransaction trans = manager.beginTransaction();
            int enterAnimation = R.anim.slide_in_right;
            int exitAnimation = R.anim.slide_out_left;
            trans.setCustomAnimations(enterAnimation, R.anim.slide_out_hold,
                    R.anim.slide_in_hold, exitAnimation);
            trans.hide(this);
            Fragment fragment = XiaomiAutostartListFragment.newInstance();
            trans.add(R.id.fragment_container, fragment, XiaomiAutostartListFragment.class.getName());
            trans.addToBackStack(null);
            trans.commit();
        } else {
            // Any other item id is handed to the helper DebugLog.applyPreference; every item is
            // reported as handled.
            sam.screenlighter.helper.DebugLog.applyPreference(this, id);
        }

        return true;
    }


}
