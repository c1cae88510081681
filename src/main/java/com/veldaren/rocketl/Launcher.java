package com.veldaren.rocketl;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.veldaren.rocketl.base.RxActivity;
import com.veldaren.rocketl.customcontent.RightSwipeContentView;
import com.veldaren.rocketl.settings.SettingsMainActivity;
import com.veldaren.rocketl.themes.ThemeLauncherManager;
import com.veldaren.rocketl.util.LauncherUtils;
import com.veldaren.rocketl.walkthrough.WalkthroughDialogFragment;
import com.xdev.messenger.plus.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Base of the home screen activity. It shows the launcher layout (kept invisible until the
 * subclass shows it; the home page's settings entry opens the quick settings), loads the
 * launchable apps off the main thread and binds them on it - startBinding, bindAllApplications,
 * finishBindingItems - and binds the apps of packages that are added, changed or removed later
 * through bindAppsAdded and bindAppsUpdated. The bound list is the application's appInfoList.
 */
public abstract class Launcher extends RxActivity {

    private static final String TAG = "Launcher";

    protected Workspace mWorkspace;

    /**
     * The custom content pages left of the home page, in their order on screen.
     */
    public List<RightSwipeContentView> rightSwipeContentViews = new ArrayList<>();

    /**
     * The walkthrough over the home screen, while one shows; the custom content pages are made
     * once it is gone.
     */
    public WalkthroughDialogFragment showingWalkthrough;

    private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String packageName = intent.getData().getSchemeSpecificPart();
            final boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            // An update sends REMOVED and then ADDED, both replacing: the ADDED rebinds.
            if (Intent.ACTION_PACKAGE_REMOVED.equals(action) && replacing) {
                return;
            }
            loadApps(packageName, new Consumer<ArrayList<AppInfo>>() {
                @Override
                public void accept(ArrayList<AppInfo> apps) {
                    if (Intent.ACTION_PACKAGE_ADDED.equals(action) && !replacing) {
                        bindAppsAdded(new ArrayList<Long>(), new ArrayList<ItemInfo>(), new ArrayList<ItemInfo>(apps), apps);
                    } else {
                        // The package's earlier apps go; those it still has come back updated.
                        removeApps(packageName);
                        bindAppsUpdated(apps);
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);
        mWorkspace = (Workspace) findViewById(R.id.workspace);
        findViewById(R.id.home_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Launcher.this, SettingsMainActivity.class));
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        registerReceiver(packageReceiver, filter);
        ThemeLauncherManager.getInstance().setOnIconsChangedListener(new ThemeLauncherManager.OnIconsChangedListener() {
            @Override
            public void onIconsChanged(ArrayList<AppInfo> apps) {
                bindAppsUpdated(apps);
            }
        });

        // The apps arrive on the main thread after this onCreate, and the subclass's, has ended.
        loadApps(null, new Consumer<ArrayList<AppInfo>>() {
            @Override
            public void accept(ArrayList<AppInfo> apps) {
                startBinding();
                bindAllApplications(apps);
                finishBindingItems();
            }
        });
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(packageReceiver);
        ThemeLauncherManager.getInstance().setOnIconsChangedListener(null);
        super.onDestroy();
    }

    /**
     * A custom content page in view handles back first; otherwise back returns to the home page.
     * The home screen itself is never left by back.
     */
    @Override
    public void onBackPressed() {
        RightSwipeContentView page = mWorkspace.getShownPage();
        if (page != null && !page.onBackPressed()) {
            showWorkspace(true);
        }
    }

    public void startBinding() {
        invalidateCustomContentToLeft();
    }

    public void bindAllApplications(ArrayList<AppInfo> apps) {
        ((LauncherApp) getApplication()).appInfoList = apps;
        notifyHomePage();
    }

    public void bindAppsAdded(ArrayList<Long> newScreens, ArrayList<ItemInfo> addNotAnimated, ArrayList<ItemInfo> addAnimated, ArrayList<AppInfo> addedApps) {
        ArrayList<AppInfo> appInfoList = ((LauncherApp) getApplication()).appInfoList;
        for (AppInfo app : addedApps) {
            if (indexOf(appInfoList, app.intent.getComponent()) < 0) {
                appInfoList.add(app);
            }
        }
        sortApps(appInfoList);
        notifyHomePage();
    }

    /**
     * Each given app replaces the bound app of the same component, or joins the list.
     */
    public void bindAppsUpdated(ArrayList<AppInfo> apps) {
        ArrayList<AppInfo> appInfoList = ((LauncherApp) getApplication()).appInfoList;
        for (AppInfo app : apps) {
            int index = indexOf(appInfoList, app.intent.getComponent());
            if (index < 0) {
                appInfoList.add(app);
            } else {
                appInfoList.set(index, app);
            }
        }
        sortApps(appInfoList);
        notifyHomePage();
    }

    public void finishBindingItems() {
        Log.d(TAG, "Binding finished");
    }

    /**
     * Shows the home page.
     */
    public void showWorkspace(boolean animated) {
        mWorkspace.moveToHomePage(animated);
    }

    public void moveToCustomContentScreen(long screenId, boolean animate) {
        mWorkspace.moveToCustomContentScreen(screenId, animate);
    }

    /**
     * Makes the custom content pages when there are none and no walkthrough is showing.
     */
    public void invalidateCustomContentToLeft() {
        if (showingWalkthrough == null && rightSwipeContentViews.isEmpty()) {
            mWorkspace.createCustomContentContainer();
        }
    }

    /**
     * Loads the launchable apps, of one package or (for null) of all, on the io scheduler and
     * hands them, sorted by title, to bind on the main thread.
     */
    private void loadApps(final String packageName, Consumer<ArrayList<AppInfo>> bind) {
        addDisposable(Observable.fromCallable(new Callable<ArrayList<AppInfo>>() {
            @Override
            public ArrayList<AppInfo> call() throws Exception {
                PackageManager packageManager = getPackageManager();
                Intent mainIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
                mainIntent.setPackage(packageName);
                ArrayList<AppInfo> apps = new ArrayList<>();
                for (ResolveInfo info : packageManager.queryIntentActivities(mainIntent, 0)) {
                    AppInfo app = new AppInfo();
                    app.title = info.loadLabel(packageManager);
                    app.intent = new Intent(Intent.ACTION_MAIN)
                            .addCategory(Intent.CATEGORY_LAUNCHER)
                            .setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name))
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    apps.add(app);
                }
                // Each app gets the icon of the icon pack chosen for it, or its own.
                ThemeLauncherManager.getInstance().updateIcons(Launcher.this, apps);
                sortApps(apps);
                return apps;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bind, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Log.e(TAG, "Loading the apps failed", throwable);
                    }
                }));
    }

    private void removeApps(String packageName) {
        Iterator<AppInfo> apps = ((LauncherApp) getApplication()).appInfoList.iterator();
        while (apps.hasNext()) {
            if (packageName.equals(LauncherUtils.getPackageName(apps.next()))) {
                apps.remove();
            }
        }
    }

    private static int indexOf(List<AppInfo> apps, ComponentName component) {
        for (int i = 0; i < apps.size(); i++) {
            if (component.equals(apps.get(i).intent.getComponent())) {
                return i;
            }
        }
        return -1;
    }

    private static void sortApps(List<AppInfo> apps) {
        Collections.sort(apps, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo a, AppInfo b) {
                return String.valueOf(a.title).compareToIgnoreCase(String.valueOf(b.title));
            }
        });
    }

    /**
     * The home page's adapter shows appInfoList itself, once the subclass has laid it out.
     */
    private void notifyHomePage() {
        RecyclerView.Adapter adapter = ((RecyclerView) findViewById(R.id.home_apps)).getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
