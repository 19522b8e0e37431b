/*
 * Lists launchable installed apps as checkable rows so the user can pick which ones belong to the
 * bright or the dim list, storing the picks as sets of app labels in the default shared
 * preferences. A background thread started in onActivityCreated walks the installed packages,
 * filters them, scales and caches their icons, and posts each entry through AppHandler to the main
 * thread, where the adapter adds it. Entries that arrive while the enter animation is still
 * running are only counted, then announced in one range insert when it ends. Clicking a row
 * rewrites both preference sets and starts the lighter service for that app, and the search view
 * narrows the rows by label.
 */
package sam.screenlighter.fragment;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckedTextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import sam.screenlighter.MainApplication;
import sam.screenlighter.R;
import sam.screenlighter.helper.AppHelper;
import sam.screenlighter.helper.VersionUtil;
import sam.screenlighter.log.DebugLog;
import sam.screenlighter.service.AccessibilityLighterService;
import sam.screenlighter.service.LighterService;
import sam.screenlighter.vendor.BrightnessHelper;

public class AppSelectFragment extends Fragment implements SearchView.OnQueryTextListener {

    /**
     * Set from the BrightTypeKey argument: 0 for the bright list, 1 for the dim list; it is sent
     * to the service with every click.
     */
    private int brightType = 0;
    /**
     * 1 lists only system apps; any other value lists only non-system apps.
     */
    private int appType = 0;
    private int densityDpi;
    /**
     * Number of visible entries added before the enter animation finished; they are announced
     * together in onAnimationEnd.
     */
    private int pendingCount;
    /**
     * Volatile because the values are written in onActivityCreated and read by the adapter when it
     * builds rows.
     */
    private volatile int iconPadding = 0;
    private volatile int verticalPadding = 0;
    /**
     * Set by onDestroy and checked by the loader thread before each package, so loading stops at
     * the next app rather than mid-icon.
     */
    private volatile boolean loadCancelled = false;

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Preference key of the set this screen edits; otherKey names the opposite list, whose apps
     * are left out of this one so a label is not offered in both.
     */
    private String selectedKey;
    private String otherKey;
    private Set<String> selectedApps;
    private Set<String> otherApps;
    /**
     * Written by the animation listener and read by AppHandler; both run on the main thread.
     */
    private volatile boolean animationDone;

    private AppHandler handler;
    private AppAdapter adapter;

    private Thread loadThread;
    /**
     * Static, so every instance shares it and icons loaded once in the process are reused when the
     * screen is opened again. Keys are package names, and the budget of 4 * 1024 * 1024 = 4194304
     * is measured in bytes by sizeOf.
     */
    private static LruCache<String, Drawable> bitmapCache =
            new LruCache<String, Drawable>(4 * 1024 * 1024) {
                @Override
                protected int sizeOf(String key, Drawable value) {
                    // Only bitmap-backed drawables count their pixel bytes; any other drawable
                    // counts as zero bytes toward the limit.
                    if (value instanceof BitmapDrawable) {
                        return ((BitmapDrawable) value).getBitmap().getByteCount();
                    } else {
                        return 0;
                    }
                }
            };

    private DebugLog logger = new DebugLog("AppSelectFragment");

    public AppSelectFragment() {
    }

    private int dpToPx(int dp) {
        // Adding 0.5 before truncation rounds to the nearest pixel: at density 1.5, 15 dp gives
        // 22.5 + 0.5 = 23.0, so 23 px.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The two argument keys are read back in onActivityCreated to pick the list and the app kind.
     */
    public static AppSelectFragment newInstance(int brightType, int appType) {
        AppSelectFragment fragment = new AppSelectFragment();

        Bundle args = new Bundle();
        args.putInt("BrightTypeKey", brightType);
        args.putInt("AppTypeKey", appType);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Filtering can drop or restore rows anywhere in the list, so the whole list is redrawn on
        // every keystroke.
        adapter.filterApps(query);
        adapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return true;
    }

    /**
     * Uses LighterService before Lollipop and the accessibility service otherwise, passing the
     * list type, the app label and whether the app is now checked.
     */
    private void startLighterService(int type, String appName, boolean isAppSelected) {
        Context context = getActivity();
        Intent intent;
        if (VersionUtil.isPreLollipop()) {
            intent = new Intent(context, LighterService.class);
        } else {
            intent = new Intent(context, AccessibilityLighterService.class);
        }
        intent.putExtra("BrightTypeKey", type);
        intent.putExtra("AppNameKey", appName);
        intent.putExtra("AppSelectedKey", isAppSelected);
        context.startService(intent);
    }

    /**
     * Only the dim list (any type other than 0) posts a prompt, and only when serviceKey is 0 and
     * BrightnessHelper.isXiaomi accepts serviceClient. It runs on the loader thread, so it posts a
     * what = 1 message and the handler shows the Snackbar on the main thread.
     */
    private void showDimPrompt(int type) {
        if (type == 0) {
            return;
        }

        // The loader ends here too after the fragment has been left.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        MainApplication app = (MainApplication) activity.getApplication();
        if (app.serviceKey == 0 && BrightnessHelper.isXiaomi(app.serviceClient)) {
            Message m = Message.obtain();
            m.what = 1;
            m.obj = activity.getString(R.string.dim_xiaomi_prompt);
            handler.sendMessage(m);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        int type = args.getInt("BrightTypeKey");

        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();

        // The default preferences hold both app sets; SettingFragment keeps its own flags in a
        // separate file.
        prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        prefsEditor = prefs.edit();

        if (type == 0) {
            actionBar.setTitle(R.string.app_select_title_bright);
            selectedKey = "PrefBrightApp";
            brightType = 0;
            otherKey = "PrefDimApp";
        } else if (type == 1) {
            actionBar.setTitle(R.string.app_select_title_dim);
            selectedKey = "PrefDimApp";
            brightType = 1;
            otherKey = "PrefBrightApp";
        }

        appType = args.getInt("AppTypeKey");

        // getStringSet yields null when the key is missing, so empty sets are substituted and
        // later contains checks need no null test.
        selectedApps = prefs.getStringSet(selectedKey, null);
        otherApps = prefs.getStringSet(otherKey, null);
        if (selectedApps == null) {
            selectedApps = new HashSet<String>();
        }
        if (otherApps == null) {
            otherApps = new HashSet<String>();
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        densityDpi = metrics.densityDpi;

        // Get vertical and horizontal padding.
        verticalPadding = dpToPx(10);
        // At density 2.0 this gives 20 px top and bottom and 30 px left, right and between icon
        // and text.
        iconPadding = dpToPx(15);

        // Built here on the main thread, so its messages are handled on the main thread, the only
        // place the adapter is touched.
        handler = new AppHandler(this);

        /**
         * Start loading of App icons and app labels.
         */
        loadThread = new Thread() {
            @Override
            public void run() {
                ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                // Icons are scaled to 90 percent of the launcher's large icon size, e.g. 96 px
                // becomes 86.4 and truncates to 86.
                int iconSize = (int) (activityManager.getLauncherLargeIconSize() * 0.9);

                PackageManager packageManager = activity.getApplicationContext().getPackageManager();
                List<ApplicationInfo> applications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                for (ApplicationInfo applicationInfo : applications) {
                    if (loadCancelled) {
                        break;
                    }

                    // FLAG_SYSTEM is bit 0, so the masked value is 1 exactly for system apps and 0
                    // otherwise.
                    if (appType != 1) {
                        // Ignore system app.
                        if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
                            continue;
                        }
                    } else {
                        if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 1) {
                            continue;
                        }
                    }

                    // No enter intent => no UI => Ignore app.
                    if (packageManager.getLaunchIntentForPackage(applicationInfo.packageName) == null) {
                        continue;
                    }

                    // The label is the identity used for search, selection and exclusion, so two
                    // apps with the same label share one checked state.
                    String label = packageManager.getApplicationLabel(applicationInfo).toString();

                    // Ignore other apps.
                    if (otherApps.contains(label)) {
                        continue;
                    }

                    // A cached entry may be an unscaled icon that failed the support check
                    // earlier; checking again skips it without asking the package manager.
                    Drawable d = bitmapCache.get(applicationInfo.packageName);
                    if (d != null) {
                        if (!AppHelper.isSupportedIcon(d)) {
                            continue;
                        }
                    } else {
                        Drawable icon = packageManager.getApplicationIcon(applicationInfo);
                        if (!AppHelper.isSupportedIcon(icon)) {
                            // The rejected icon is cached as well, so later loads skip this
                            // package without fetching its icon again.
                            bitmapCache.put(applicationInfo.packageName, icon);
                            logger.log("App %s not valid drawable, class: %s", label, icon.getClass().getName());
                            continue;
                        }

                        Drawable scaledIcon = AppHelper.scaleIcon(label, icon, activity, iconSize, densityDpi, logger);
                        // Only the scaled version of a supported icon is cached, so later loads
                        // reuse it without rescaling.
                        bitmapCache.put(applicationInfo.packageName, scaledIcon);

                        d = scaledIcon;
                    }

                    // what stays 0 from Message.obtain, which AppHandler treats as a new entry.
                    Message msg = Message.obtain();
                    msg.obj = new AppEntry(label, d);
                    handler.sendMessage(msg);
                }

                // Runs when the loop ends, whether it finished or was cancelled.
                showDimPrompt(type);
            }
        };
        loadThread.start();
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, final int nextAnim) {
        Animation a = super.onCreateAnimation(transit, enter, nextAnim);
        // Exit animations are returned unchanged; only the entering one gets the listener that
        // releases buffered rows.
        if (!enter) {
            return a;
        }

        if (a == null) {
            // When the superclass gives no animation, the nextAnim resource is loaded so the
            // listener can still be attached.
            a = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        }

        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animationDone = true;
                if (pendingCount == 0) {
                   return;
                }

                // Buffered entries are the first rows of the visible list, so the range starts at
                // 0: 12 entries arriving during the slide become one insert of rows 0 to 11.
                adapter.notifyItemRangeInserted(0, pendingCount);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        return a;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.options_menu, menu);
        final MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(getString(R.string.search_hint));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_app_select, container, false);

        // The adapter is created here, before onActivityCreated starts the loader, so every
        // handler message finds it set.
        adapter = new AppAdapter(this);
        RecyclerView recyclerView = rootView.findViewById(R.id.app_list);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // Keeps up to 20 rows that scrolled off screen ready to reappear without rebinding.
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Cancel the loading immediately.
        loadCancelled = true;
        super.onDestroy();
    }

    /**
     * allApps keeps every loaded entry in arrival order; visibleApps is the subset matching the
     * current query, and adapter positions index into it.
     */
    private static class AppAdapter extends RecyclerView.Adapter<AppAdapter.AppViewHolder>
            implements View.OnClickListener {

        private AppSelectFragment fragment;
        private int itemBackgroundRes;
        private ViewGroup.LayoutParams itemLayoutParams;
        private ArrayList<AppEntry> visibleApps;
        private ArrayList<AppEntry> allApps;
        private String query = "";

        public AppAdapter(AppSelectFragment fragment) {
            this.fragment = fragment;
            allApps = new ArrayList<AppEntry>();
            visibleApps = new ArrayList<AppEntry>();

            TypedValue outValue = new TypedValue();
            // The theme's selectable background is resolved once so every row gets the same press
            // feedback.
            this.fragment.getActivity().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            itemBackgroundRes = outValue.resourceId;
            itemLayoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        public static class AppViewHolder extends RecyclerView.ViewHolder {
            public AppViewHolder(View v) {
                super(v);
            }
        }

        // Returns -1 for an entry that the search hides.
        public int addItem(AppEntry entry) {
            // Every entry is kept in allApps so a later filter can show it; the returned index is
            // the entry's new position for notifyItemInserted. Matching is a case-sensitive
            // substring test.
            allApps.add(entry);
            if (!entry.label.contains(query)) {
                return -1;
            }
            visibleApps.add(entry);
            return visibleApps.size() - 1;
        }

        @Override
        public void onBindViewHolder(final AppViewHolder appViewHolder, int position) {
            // The row view is the checked text view itself, built in onCreateViewHolder.
            CheckedTextView checkedTextView = (AppCompatCheckedTextView) appViewHolder.itemView;
            AppEntry entry = visibleApps.get(position);
            String text = entry.label;
            checkedTextView.setText(text);
            checkedTextView.setCompoundDrawablesWithIntrinsicBounds(entry.icon, null, null, null);
            // The checked state comes from selectedApps by label, so rows rebound after a click or
            // a search keep their state.
            checkedTextView.setChecked(fragment.selectedApps.contains(text));
        }

        @Override
        public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Rows are built in code with a multiple-choice check mark, and the adapter is the
            // single click listener for all of them.
            CheckedTextView appTextView = new AppCompatCheckedTextView(
                    fragment.getActivity(), null, android.R.attr.listChoiceIndicatorMultiple);
            appTextView.setBackgroundResource(itemBackgroundRes);
            appTextView.setLayoutParams(itemLayoutParams);
            appTextView.setGravity(Gravity.CENTER_VERTICAL);
            appTextView.setCheckMarkDrawable(R.drawable.abc_btn_check_material);
            appTextView.setCompoundDrawablePadding(fragment.iconPadding);
            appTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            appTextView.setPadding(fragment.iconPadding, fragment.verticalPadding, fragment.iconPadding,
                    fragment.verticalPadding);

            AppViewHolder holder = new AppViewHolder(appTextView);
            appTextView.setOnClickListener(this);

            return holder;
        }

        /**
         * Rebuilds visibleApps from allApps in load order without notifying; onQueryTextChange
         * redraws afterwards.
         */
        public void filterApps(String query) {
            this.query = query;
            visibleApps.clear();
            for (int i = 0; i < allApps.size(); i++) {
                AppSelectFragment.AppEntry entry = allApps.get(i);
                String label = entry.label;
                if (label.contains(query)) {
                    visibleApps.add(entry);
                }
            }
        }

        @Override
        public int getItemCount() {
            return visibleApps.size();
        }

        @Override
        public void onClick(View v) {
            CheckedTextView checkedTextView = (CheckedTextView) v;
            checkedTextView.toggle();

            // The row text is the label, which serves as the key in the preference sets.
            String text = checkedTextView.getText().toString();
            // A new set, so that the commit below sees the change and writes it.
            fragment.selectedApps = new HashSet<String>(fragment.selectedApps);
            if (checkedTextView.isChecked()) {
                fragment.selectedApps.add(text);
            } else {
                fragment.selectedApps.remove(text);
            }

            // Rewrite both app sets.
            SharedPreferences.Editor editor = fragment.prefsEditor;
            editor.putStringSet(fragment.otherKey, fragment.otherApps);
            editor.putStringSet(fragment.selectedKey, fragment.selectedApps);
            // commit writes synchronously on the main thread, so both sets are stored before the
            // service is started.
            editor.commit();

            // The new checked state tells the service whether the app was added to or removed from
            // the list.
            fragment.startLighterService(fragment.brightType, text, checkedTextView.isChecked());
        }
    }

    /**
     * One loaded app as shown in a row: its label and its scaled or cached icon.
     */
    private class AppEntry {
        public String label = null;
        public Drawable icon = null;
        public AppEntry(String label, Drawable icon) {
            this.label = label;
            this.icon = icon;
        }
    }

    /**
     * Holds the fragment weakly so queued messages do not keep it reachable; once it is collected,
     * messages are dropped. what 0 carries an AppEntry, what 1 a prompt text.
     */
    private static class AppHandler extends Handler {
        private WeakReference<AppSelectFragment> mFragment;

        public AppHandler(AppSelectFragment fragment) {
            super();

            mFragment = new WeakReference<AppSelectFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            AppSelectFragment fragment = mFragment.get();
            if (fragment == null) {
                return;
            }

            switch (msg.what) {
                case 0:
                    AppEntry entry = (AppEntry) msg.obj;

                    // After the enter animation each visible entry is inserted at once; before it,
                    // entries are stored and only counted.
                    if (fragment.animationDone) {
                        int index = fragment.adapter.addItem(entry);
                        if (index != -1) {
                            fragment.adapter.notifyItemInserted(index);
                        }
                    } else if (fragment.adapter.addItem(entry) != -1) {
                        fragment.pendingCount++;
                    }
                    break;
                case 1:
                    // The view is gone once the fragment has been left.
                    if (fragment.getView() == null) {
                        return;
                    }
                    Snackbar.make(fragment.getView(), (String)msg.obj, Snackbar.LENGTH_LONG).show();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
