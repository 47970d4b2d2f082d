/*
 * Main screen of the screen recorder: three bottom tabs (videos, screenshots, settings) that swap
 * fragments, and a floating button that starts the recording overlay service. The starting tab
 * comes from saved state, then the launch intent's action, then tab 0. While resumed, a poller
 * checks once a second whether the service runs and hides the button while it does. A local
 * broadcast receiver moves a first-run tour from hint to hint. Interstitial ads load on create and
 * every fifth tab change, trying Facebook first and AdMob on error. Battery-optimization and
 * overlay-permission screens return through onActivityResult with request codes 3450 and 441.
 */
package com.belvonex.screenrecorder;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.facebook.FacebookSdk;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.appevents.AppEventsLogger;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.belvonex.screen.recorder.R;
import com.belvonex.screenrecorder.gallery.AdItem;
import com.belvonex.screenrecorder.gallery.ScreenshotGalleryFragment;
import com.belvonex.screenrecorder.gallery.VideoGalleryFragment;
import com.belvonex.screenrecorder.realmdatabase.ApplicationItemRepository;
import com.belvonex.screenrecorder.realmdatabase.ApplicationRealmInterface;
import com.belvonex.screenrecorder.services.ViewService;
import com.belvonex.screenrecorder.settings.SettingsFragment;
import com.belvonex.screenrecorder.settings.TempStopDialog;
import com.belvonex.screenrecorder.utils.PermissionHelper;
import com.belvonex.screenrecorder.utils.PreferenceUtils;
import com.belvonex.screenrecorder.views.PromoDialog;

import io.fabric.sdk.android.Fabric;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, InterstitialAdListener {

    private static final String TAG = MainActivity.class.getSimpleName();
    private Handler handler;
    private FloatingActionButton fab;
    /**
     * -1 means no tab chosen yet. onCreate always settles it to 0..2 before initViews, which
     * indexes tabViews with it.
     */
    private int selectedTab = -1;
    private boolean serviceRunning = false;
    private TextView[] tabViews;
    private Fragment[] fragments;
    private RecyclerView.RecycledViewPool recycledViewPool;
    /**
     * Set by onNewIntent and consumed once by onResume, so a reused activity switches to the tab
     * the new intent asks for.
     */
    private boolean intentPending = false;
    private TapTargetView tutorialGuide;
    private InterstitialAd facebookAd;
    private com.google.android.gms.ads.InterstitialAd adMobInterstitial;
    /**
     * Checks the service and calls updateFabState, which posts this same runnable again one second
     * later. The result is a one-second poll that runs from onResume until onPause removes it.
     */
    private Runnable serviceStatusPoller = new Runnable() {
        @Override
        public void run() {
            boolean isRunning = ViewService.isServiceRunning(MainActivity.this);
            updateFabState(isRunning);
        }
    };

    /**
     * Guards the button hint so it is queued only once per activity instance. The
     * tutorial.stop.action branch of the receiver sets it back to false.
     */
    private boolean tutorialShown = false;
    /**
     * Counts tab changes since the last ad load. selectTab reloads the ad when the count reaches
     * 4, then resets it to 0.
     */
    private int adTabCounter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        setContentView(R.layout.activity_main);
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
        Fabric.with(new Fabric.Builder(this)
                .kits(new Answers(), new Crashlytics())
                .debuggable(true)
                .build());
        // Resets the static counter on AdItem to 1 each time the activity is created.
        AdItem.idCounter = 1;
        initRecycledViewPool();
        // Restored tab wins. The intent action is only consulted when nothing was saved, or when
        // the saved value was itself -1.
        if (savedInstanceState != null) {
            selectedTab = savedInstanceState.getInt("SAVE_SELECTED_TAB", -1);
        }
        if (selectedTab == -1) {
            String action = getIntent().getAction();
            selectedTab = tabIndexForAction(action);
        }
        // An action that matches no tab, or a null action, falls back to the videos tab.
        if (selectedTab == -1) {
            selectedTab = 0;
        }

        ApplicationItemRepository.syncInstalledApplications(this, new ApplicationRealmInterface() {
        });


        handler = new Handler();
        // The overlay sends the first-run hint steps; onDestroy unregisters the receiver.
        IntentFilter tutorialFilter = new IntentFilter("media.permission.closed.action");
        tutorialFilter.addAction("tutorial.control.expanded.action");
        tutorialFilter.addAction("start.recording.action");
        tutorialFilter.addAction("tutorial.stop.action");
        LocalBroadcastManager.getInstance(this).registerReceiver(tutorialReceiver, tutorialFilter);
        initViews();
        // A fresh start adds only the selected fragment. After recreation the fragment manager has
        // already restored the fragments, so they are looked up by tag instead of added again.
        initFragments(savedInstanceState == null);
        // Auto-starts only on a fresh launch, when no tab was requested by the intent, and only
        // with overlay permission. The false argument shows a toast instead of the permission
        // dialog.
        if (savedInstanceState == null
                && PreferenceUtils.isRecordViewAutostart(this)
                && tabIndexForAction(getIntent().getAction()) == -1
                && PermissionHelper.canDrawOverlays(this)) {
            startRecordingService(false);
        }

        checkBatteryOptimization();

        loadAd();
    }

    private void loadAd() {
        loadFacebookAd();
    }

    private void loadAdMob() {
        adMobInterstitial = new com.google.android.gms.ads.InterstitialAd(this);
        adMobInterstitial.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");
        AdRequest adRequest = new AdRequest.Builder().build();
        adMobInterstitial.loadAd(adRequest);

        adMobInterstitial.setAdListener(new com.google.android.gms.ads.AdListener());

    }

    /**
     * Registers this activity as the listener. Loading then ends in either onAdLoaded, which shows
     * the ad, or onError, which falls back to AdMob.
     */
    private void loadFacebookAd() {
        facebookAd = new InterstitialAd(this, "YOUR_FACEBOOK_PLACEMENT_ID_MAIN");
/**
 * Set the listener to receive state change updates
 */
        facebookAd.setAdListener(this);
        facebookAd.loadAd();
    }

    /**
     * A Facebook failure is the only shown path into the AdMob loader.
     */
    @Override
    public void onError(Ad ad, AdError adError) {
        loadAdMob();
    }

    /**
     * Shows the interstitial as soon as it finishes loading, so an ad appears right after create
     * and after every fifth tab change.
     */
    @Override
    public void onAdLoaded(Ad ad) {
        facebookAd.show();
    }

    @Override
    public void onAdClicked(Ad ad) {

    }

    @Override
    public void onLoggingImpression(Ad ad) {

    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {

    }

    @Override
    public void onInterstitialDismissed(Ad ad) {

    }

    /**
     * Runs only on API 23+, where PowerManager.isIgnoringBatteryOptimizations exists. The dialog
     * appears only when the accessibility service is not running, autostart is enabled, and the
     * app is still subject to battery optimization.
     */
    private void checkBatteryOptimization() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (!SnapAccessibilityService.isServiceRunning(this)
                    && PreferenceUtils.isAutostartEnabled(this)
                    && !powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
                Answers.getInstance().logCustom(new CustomEvent("BATTERY_SHOW_DIALOG"));
                showBatteryDialog();
            }
        }
    }

    private void openBatteryOptimizationSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        // Request code 3450 routes the return from the settings screen to the battery branch of
        // onActivityResult.
        startActivityForResult(intent, 3450);
    }


    private void showBatteryDialog() {
        new AlertDialog.Builder(this)
                .setView(R.layout.instruction_disable_battery_optimization)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openBatteryOptimizationSettings();
                    }
                })
                .create()
                .show();

    }

    private void showPromoDialog() {
        PromoDialog dialog = new PromoDialog(this);
        dialog.show();
        // Makes the window background transparent so only the dialog's own layout draws.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void initRecycledViewPool() {
        recycledViewPool = new RecyclerView.RecycledViewPool();
        // Each pool limit is keyed by a layout resource id, so the adapters sharing this pool must
        // use these layout ids as their view types.
        recycledViewPool.setMaxRecycledViews(R.layout.vh_media_video_item, 14);
        recycledViewPool.setMaxRecycledViews(R.layout.vh_media_screenshot_item, 24);
        recycledViewPool.setMaxRecycledViews(R.layout.vh_media_ad_item, 10);
        recycledViewPool.setMaxRecycledViews(R.layout.view_custompreference_button, 5);
        recycledViewPool.setMaxRecycledViews(R.layout.view_preference_list_button, 5);
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setActionBar(toolbar);

        fab = (FloatingActionButton) findViewById(R.id.fabMainActivityServiceToggle);
        fab.setOnClickListener(this);
        // Array positions are the tab indices used by selectTab, getFragment and fragmentTag: 0
        // videos, 1 screenshots, 2 settings.
        tabViews = new TextView[3];
        tabViews[0] = (TextView) findViewById(R.id.txtBottomTabsVideos);
        tabViews[1] = (TextView) findViewById(R.id.txtBottomTabsScreenshots);
        tabViews[2] = (TextView) findViewById(R.id.txtBottomTabsSettings);

        for (int i = 0; i < 3; i++) {
            final int index = i;
            tabViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(index);
                }
            });
        }
        // Relies on selectedTab already being resolved to 0..2 in onCreate. A value of -1 would
        // throw here.
        tabViews[selectedTab].setSelected(true);

        // Waits 1.5 s so the button has been laid out and getGlobalVisibleRect returns its real
        // bounds for the hint.
        fab.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (PreferenceUtils.isFirstTime(MainActivity.this)
                        && !tutorialShown) {
                    Rect reference = new Rect();
                    fab.getGlobalVisibleRect(reference);

                    showTutorialAt("Hi,", "Tap to start!", reference,
                            findViewById(R.id.fabMainActivityServiceToggle));
                    tutorialShown = true;
                }
            }
        }, 1500);
    }

    private void initFragments(boolean createNew) {
        fragments = new Fragment[3];
        Log.d(TAG, "initFragments: selected tab" + selectedTab);
        if (createNew) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragmentContainer,
                            getFragment(selectedTab), fragmentTag(selectedTab))
                    .commit();
        } else {
            // Slots whose fragment was never added stay null. getFragment then creates those
            // lazily on first use.
            for (int i = 0; i < fragments.length; i++) {
                fragments[i] =
                        getSupportFragmentManager().findFragmentByTag(fragmentTag(i));
            }
        }
    }

    /**
     * With overlay permission, starts the service and hides the button at once, without waiting
     * for the next poll. Without permission, allowDialog chooses between asking (button tap) and a
     * toast (autostart or returning from the permission screen).
     */
    public void startRecordingService(boolean allowDialog) {
        if (PermissionHelper.canDrawOverlays(this)) {
            ViewService.startWithAction(this, "start.service.action");
            updateFabState(true);
        } else {
            if (allowDialog) {
                // Request code 441 brings the result back to onActivityResult, which retries with
                // allowDialog false so a refusal cannot reopen the dialog in a loop.
                PermissionHelper.createPresetDialog(this, 441).show();
            } else {
                Toast.makeText(this, "Overlay permissions required.", Toast.LENGTH_SHORT).show();
                updateFabState(false);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.e(TAG, "show dialog with media instruction");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent: new intent");
        intentPending = true;
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume " + PreferenceUtils.getResumeCounter(this));
        // The counter is read before it is incremented, so the promo shows when the stored count
        // is 3, 12, 21 and so on. This happens only while the app is not marked as rated.
        if ((PreferenceUtils.getResumeCounter(this) % 9) == 3) {
            if (!PreferenceUtils.isAppRated(this)) {
                showPromoDialog();
            }
        }
        PreferenceUtils.incrementResumeCounter(this);
        // Starts polling immediately on resume; each run reposts itself through updateFabState.
        handler.post(serviceStatusPoller);
        if (intentPending) {
            int tabIndex = tabIndexForAction(getIntent().getAction());
            if (tabIndex > -1) {
                selectTab(tabIndex);
                //noinspection ResourceType
                switch (tabIndex) {
                    // Only the videos tab is refreshed, so media added while the activity was in
                    // the background appears. selectTab has already added or shown this fragment.
                    case 0:
                        ((VideoGalleryFragment)getFragment(0)).refreshMedia();
                        break;
                }
            }
            intentPending = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e(TAG, "onPause");
        // Stops the poll chain so no status checks run while the activity is paused.
        handler.removeCallbacks(serviceStatusPoller);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("SAVE_SELECTED_TAB", selectedTab);
    }


    /**
     * Cancels any queued poll first so at most one stays pending, then reposts it one second
     * later. Calls made from a click and calls made from the poll therefore share one timer.
     */
    private void updateFabState(boolean running) {
        handler.removeCallbacks(serviceStatusPoller);
        if (serviceRunning != running) {
            serviceRunning = running;
        }
        if (serviceRunning) {
            fab.hide();
        } else {
            fab.show(new FloatingActionButton.OnVisibilityChangedListener() {
                @Override
                public void onShown(FloatingActionButton fab) {
                    super.onShown(fab);

                }
            });
        }
        handler.postDelayed(serviceStatusPoller, 1000);
    }

    /**
     * Selecting the current tab does nothing, so repeated taps neither rebuild fragments nor count
     * toward ads.
     */
    private void selectTab(int index) {
        Log.e(TAG, "selected tab: " + index);
        if (selectedTab != index) {
            for (int i = 0; i < 3; i++) {
                tabViews[i].setSelected(i == index);
            }
            FragmentTransaction transaction =
                    getSupportFragmentManager().beginTransaction();
            // The old fragment is hidden, not removed, so its state survives the switch.
            transaction.hide(getFragment(selectedTab));
            Fragment destination = getSupportFragmentManager().findFragmentByTag(fragmentTag(index));
            // A tab visited for the first time has no tagged fragment yet, so it is added under
            // its tag; later visits only show it.
            if (destination ==  null) {
                transaction.add(R.id.fragmentContainer, getFragment(index), fragmentTag(index));
            } else {
                transaction.show(destination);
            }


            transaction.commit();
            System.gc();
            selectedTab = index;
            // The counter goes 0 to 4 over four changes; the fifth change finds 4, loads an ad and
            // resets to 0.
            if (adTabCounter >= 4) {
                loadAd();
                adTabCounter = 0;
            } else {
                adTabCounter++;
            }
        }
    }

    /**
     * Lazily creates each tab fragment once and caches it in fragments. Indices outside 0..2 throw
     * IllegalArgumentException.
     */
    private Fragment getFragment(int index) {
        if (fragments[index] != null) {
            return fragments[index];
        }

        switch (index) {
            case 0:
                fragments[0] = new VideoGalleryFragment();
                return fragments[0];
            case 1:
                fragments[1] = new ScreenshotGalleryFragment();
                return fragments[1];
            case 2:
                fragments[2] = new SettingsFragment();
                return fragments[2];
            default:
                throw new IllegalArgumentException("Index out of range: " + index + ", max:3");

        }
    }

    /**
     * Tags must stay stable, since initFragments and selectTab find restored fragments by them.
     */
    private String fragmentTag(int index) {
        switch (index) {
            case 0:
                return "VideoFragment";
            case 1:
                return "ScreenshotFragment";
            case 2:
                return "SettingsFragment";
            default:
                throw new IllegalArgumentException("Index out of range: " + index + ", max:3");
        }
    }

    /**
     * Maps an intent action to a tab index. A null or unknown action gives -1, which callers treat
     * as no tab requested.
     */
    private int tabIndexForAction(String action) {
        if (action == null) {
            return -1;
        }
        //noinspection ResourceType
        switch (action) {
            case "com.belvonex.snapchatrecord.VIEW_GALLERY":
                return 0;
            case "com.belvonex.snapchatrecord.VIEW_SCREENSHOTS":
                return 1;
            case "com.belvonex.snapchatrecord.VIEW_SETTINGS":
                return 2;
            default:
                return -1;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first returns to the videos tab from any other tab; only on tab 0 does it leave the
        // activity.
        if (selectedTab != 0) {
            selectTab(0);
        } else {
            super.onBackPressed();
        }
    }


    private BroadcastReceiver tutorialReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any visible hint is dismissed first, so the tour never stacks two hints.
            if (tutorialGuide != null && tutorialGuide.isVisible()) {
                tutorialGuide.dismiss(true);
            }
            // Overlay hints arrive as a screen Rect in rect.extra, not as a view. They pass a null
            // target, so tapping them clicks nothing here.
            if (intent.getAction().equals("media.permission.closed.action")) {
                Rect reference = intent.getParcelableExtra("rect.extra");
                showTutorialAt("Tap to expand", "", reference, null);
            } else if (intent.getAction().equals("tutorial.control.expanded.action")) {
                Rect reference = intent.getParcelableExtra("rect.extra");
                showTutorialAt("Tap here to start recording", "", reference, null);

            } else if (intent.getAction().equals("start.recording.action")) {
                // The recording-started step opens TempStopDialog after a 1.5 s delay.
                startTempStopDialog();
            } else if (intent.getAction().equals("tutorial.stop.action")) {
                // Final step: shows a forced hint on the settings tab. Tapping the hint clicks
                // that tab, which selects tab 2. The first-time flag is then cleared, so later
                // showTutorialAt calls show nothing.
                tutorialShown = false;
                showTutorial("Smart recording", "Tap to configure smart recording",
                        findViewById(R.id.txtBottomTabsSettings),
                        findViewById(R.id.txtBottomTabsSettings), true);
                PreferenceUtils.setFirstTime(MainActivity.this, false);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the overlay permission screen retries with allowDialog false, so a denial
        // shows a toast instead of reopening the dialog.
        if (requestCode == 441) {
            startRecordingService(false);
        } else if (requestCode == 3450) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // Re-checks the exemption after the settings screen. The event and the restart dialog
            // appear only if the user actually turned optimization off for the app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
                Answers.getInstance().logCustom(new CustomEvent("BATTERY_DOZE_OFF"));
                showRestartDialog();
            }
        }
    }

    private void showRestartDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Restart your phone")
                .setIcon(R.drawable.ic_error_red)
                .setMessage("This action is required to restart Smart Recording service")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * withForce true shows the hint regardless of the first-time flag. target must be
     * non-null, since the callback clicks it without a check.
     */
    private void showTutorial(String title, String message, View view,
                              final View target, boolean withForce) {
        if (canShowTutorial(withForce)) {
            tutorialGuide = TapTargetView.showFor(this,
                    TapTarget.forView(view, title, message)
                            .outerCircleColor(R.color.colorPrimary)
                            .outerCircleAlpha(0.8f)
                            .titleTextSize(20)
                            .titleTextColor(R.color.white)
                            .descriptionTextSize(15)
                            .descriptionTextColor(R.color.white)
                            .targetCircleColor(R.color.white)
                            .textTypeface(Typeface.SANS_SERIF)
                            .dimColor(R.color.black)
                            .drawShadow(true)
                            .cancelable(false)
                            .transparentTarget(true),
                    new TapTargetView.Listener() {

                        @Override
                        public void onTargetClick(TapTargetView tapTargetView) {
                            super.onTargetClick(tapTargetView);
                            target.performClick();
                        }
                    }
            );
        }
    }

    /**
     * True when forced, otherwise only while the first-time flag is set.
     */
    private boolean canShowTutorial(boolean withForce) {
        return withForce || PreferenceUtils.isFirstTime(this);
    }


    /**
     * Shown only while the first-time flag is set. target may be null for rect-only hints from the
     * receiver; then the callback does not click. The flag is cleared where the tour ends, on
     * tutorial.stop.action.
     */
    private void showTutorialAt(String title, String message, Rect bounds,
                                final View target) {
        if (PreferenceUtils.isFirstTime(this)) {
            tutorialGuide = TapTargetView.showFor(this,
                    TapTarget.forBounds(bounds, title, message)
                            .outerCircleColor(R.color.colorPrimary)
                            .outerCircleAlpha(0.8f)
                            .titleTextSize(20)
                            .titleTextColor(R.color.white)
                            .descriptionTextSize(15)
                            .descriptionTextColor(R.color.white)
                            .textTypeface(Typeface.SANS_SERIF)
                            .dimColor(R.color.black)
                            .drawShadow(true)
                            .cancelable(false)
                            .transparentTarget(true),
                    new TapTargetView.Listener() {
                        @Override
                        public void onTargetClick(TapTargetView tapTargetView) {
                            super.onTargetClick(tapTargetView);
                            if (target != null) {
                                target.performClick();
                            }
                        }
                    }
            );

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy");
        // Pairs with the registration in onCreate, so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tutorialReceiver);
    }

    private void startTempStopDialog() {
        // Delays the dialog 1.5 s after the start-recording broadcast.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(MainActivity.this, TempStopDialog.class));
            }
        }, 1500);
    }

    /**
     * The RecyclerView's context must be a MainActivity; any other context makes the cast throw
     * ClassCastException.
     */
    public static void setSharedRecycledPool(RecyclerView recyclerView) {
        attachRecycledPool(recyclerView, ((MainActivity) recyclerView.getContext()));
    }

    public static void attachRecycledPool(RecyclerView recyclerView, MainActivity mainActivity) {
        // Every list attached here shares one pool, so view holders can be reused across the tab
        // fragments.
        recyclerView.setRecycledViewPool(mainActivity.recycledViewPool);
    }


    @Override
    public void onClick(View v) {
        // Only the service button is handled, and with allowDialog true, so a missing overlay
        // permission opens the permission dialog.
        if (v == fab) {
            startRecordingService(true);
        }
    }
}
