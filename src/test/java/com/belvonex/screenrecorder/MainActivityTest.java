/*
 * Drives MainActivity under Robolectric through its tabs, the back key, the view actions sent to
 * it, the rating prompt, the first-run hints and the battery dialog. The tests share launch, which
 * builds the activity through its whole start-up and runs what is due, and idle, which moves the
 * main looper on. launch, idle and clearApps are public and static, so other test classes can call
 * them. The checks read the screen through shownTab and hint.
 */
package com.belvonex.screenrecorder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.belvonex.screen.recorder.R;
import com.belvonex.screenrecorder.overlay.OverlayManager;
import com.belvonex.screenrecorder.realmdatabase.ApplicationItem;
import com.belvonex.screenrecorder.services.ViewService;
import com.belvonex.screenrecorder.settings.TempStopDialog;
import com.belvonex.screenrecorder.utils.PreferenceUtils;
import com.belvonex.screenrecorder.views.PromoDialog;
import com.getkeepsafe.taptargetview.TapTargetView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.time.Duration;

import io.realm.Realm;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void clearRealm() {
        clearApps();
    }

    /** MainActivity stores the launchable apps. */
    public static void clearApps() {
        // executeTransaction opens the write transaction the deletion needs and commits it, or
        // cancels it if the block throws.
        Realm.getDefaultInstance().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.where(ApplicationItem.class).findAll().deleteAllFromRealm();
            }
        });
    }

    /**
     * setup runs create, start, postCreate, resume and visible; idle(0) then runs the main-looper
     * tasks already due.
     */
    public static ActivityController<MainActivity> launch(String action) {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, new Intent(action)).setup();
        idle(0);
        return controller;
    }

    public static void idle(int seconds) {
        // idleFor moves the looper's clock forward and runs every task due by then, so 0 runs only
        // what is due now.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The visible tab fragment followed by the index of the selected tab label. */
    private static String shownTab(MainActivity activity) {
        // With the screenshots tab open this builds ScreenshotGalleryFragment plus 1, giving
        // ScreenshotGalleryFragment1; two visible fragments or two selected labels would both be
        // appended, so the assertion also catches a wrong mix.
        String shown = "";
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            shown += fragment.isVisible() ? fragment.getClass().getSimpleName() : "";
        }
        int[] labels = {R.id.txtBottomTabsVideos, R.id.txtBottomTabsScreenshots, R.id.txtBottomTabsSettings};
        for (int i = 0; i < 3; i++) {
            shown += activity.findViewById(labels[i]).isSelected() ? i : "";
        }
        return shown;
    }

    @Test
    public void tabsSwitchAndBackReturnsToVideos() {
        MainActivity activity = launch(Intent.ACTION_MAIN).get();
        assertEquals("VideoGalleryFragment0", shownTab(activity));
        // isShown is true only when the button and all its ancestors are visible.
        assertTrue(activity.findViewById(R.id.fabMainActivityServiceToggle).isShown());
        activity.findViewById(R.id.txtBottomTabsScreenshots).performClick();
        idle(0);
        assertEquals("ScreenshotGalleryFragment1", shownTab(activity));
        activity.findViewById(R.id.txtBottomTabsSettings).performClick();
        idle(0);
        assertEquals("SettingsFragment2", shownTab(activity));

        // Back from another tab returns to videos; back on videos finishes the activity.
        activity.onBackPressed();
        idle(0);
        assertEquals("VideoGalleryFragment0", shownTab(activity));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void viewActionsOpenTheirTab() {
        // An action given at launch picks the first tab shown.
        ActivityController<MainActivity> controller = launch("com.belvonex.snapchatrecord.VIEW_SCREENSHOTS");
        assertEquals("ScreenshotGalleryFragment1", shownTab(controller.get()));
        // the running activity gets the later ones; an unknown action keeps the tab
        String[] actions = {"VIEW_SETTINGS", "VIEW_GALLERY", "VIEW_SCREENSHOTS", "VIEW_NOTHING"};
        String[] tabs = {"SettingsFragment2", "VideoGalleryFragment0", "ScreenshotGalleryFragment1",
                "ScreenshotGalleryFragment1"};
        for (int i = 0; i < actions.length; i++) {
            // Pausing before newIntent and resuming after mirrors how Android delivers an intent
            // to a running activity.
            controller.pause().newIntent(new Intent("com.belvonex.snapchatrecord." + actions[i])).resume();
            idle(0);
            // The action is the assertion message, so a failure names the step.
            assertEquals(actions[i], tabs[i], shownTab(controller.get()));
        }
    }

    @Test
    public void promoDialogOnFourthResumeOpensTheStore() {
        ActivityController<MainActivity> controller = launch(Intent.ACTION_MAIN);
        // Launch is the first resume; the loop checks for no prompt after resumes 1 to 3, so the
        // prompt must come with the fourth.
        for (int resume = 2; resume <= 4; resume++) {
            assertFalse(ShadowDialog.getLatestDialog() instanceof PromoDialog);
            controller.pause().resume();
        }
        Dialog promo = ShadowDialog.getLatestDialog();
        assertTrue(promo instanceof PromoDialog && promo.isShowing());
        promo.findViewById(R.id.btnPromoDialogRate).performClick();
        // PromoDialog builds the URI from the application's package name, here
        // com.belvonex.screen.recorder.
        assertEquals("market://details?id=com.belvonex.screen.recorder",
                shadowOf(controller.get()).getNextStartedActivity().getDataString());
        assertTrue(PreferenceUtils.isAppRated(controller.get()));
        assertFalse(promo.isShowing());
    }

    @Test
    public void firstRunHintsFollowTheOverlay() throws Exception {
        // Overlay permission reads as granted, so the first-run tour starts with its hint on the
        // service button.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = launch(Intent.ACTION_MAIN).get();
        idle(2);
        assertEquals("Hi,", hintTitle(activity));
        // the user taps the first hint on the service button: the service starts, the tour goes on
        Rect fab = new Rect();
        activity.findViewById(R.id.fabMainActivityServiceToggle).getGlobalVisibleRect(fab);
        View hi = hint(activity);
        // A down and an up at the button's center, dispatched to the hint drawn over it, count as
        // a tap on the hint's target.
        hi.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fab.exactCenterX(), fab.exactCenterY(), 0));
        hi.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, fab.exactCenterX(), fab.exactCenterY(), 0));
        idle(2);
        assertEquals(ViewService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        // Starting the service does not end the first run yet.
        assertTrue(PreferenceUtils.isFirstTime(activity));

        // the service's overlay sends the tutorial steps as the user goes through them
        OverlayManager overlay = new OverlayManager(Robolectric.buildService(ViewService.class).create().get());
        // setState(1) and setState(2) each move the tour to its next hint in the activity.
        overlay.setState(1, false);
        idle(2);
        assertEquals("Tap to expand", hintTitle(activity));
        overlay.setState(2, false);
        idle(2);
        assertEquals("Tap here to start recording", hintTitle(activity));
        // the tutorial recording (no capture session here) ends the tutorial
        overlay.startRecording(0);
        idle(2);
        assertEquals("Smart recording", hintTitle(activity));
        // Ending the tutorial clears the first-run flag and turns recording autostart on.
        assertFalse(PreferenceUtils.isFirstTime(activity));
        assertTrue(PreferenceUtils.isRecordViewAutostart(activity));
        overlay.release();

        // the stop hint opened meanwhile closes with OK
        Intent stopHint = shadowOf(activity).getNextStartedActivity();
        assertEquals(TempStopDialog.class.getName(), stopHint.getComponent().getClassName());
        // The activity is built from the intent MainActivity started and shows its message in an
        // AlertDialog whose OK button finishes it.
        TempStopDialog hint = Robolectric.buildActivity(TempStopDialog.class, stopHint).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Stop recording", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(hint.isFinishing());
    }

    /**
     * title is private in TapTargetView, so it is read by reflection; with no visible hint the
     * result is null and the string assertion fails.
     */
    private static Object hintTitle(MainActivity activity) throws Exception {
        Field title = TapTargetView.class.getDeclaredField("title");
        title.setAccessible(true);
        View hint = hint(activity);
        return hint == null ? null : title.get(hint);
    }

    private static View hint(MainActivity activity) {
        // TapTargetView is looked for only among the decor's direct children, and the first
        // visible one wins.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            View child = decor.getChildAt(i);
            if (child instanceof TapTargetView && ((TapTargetView) child).isVisible()) {
                return child;
            }
        }
        return null;
    }

    @Test
    public void batteryDialogOpensTheOptimizationSettings() {
        // With autostart enabled before launch, the activity opens its battery dialog at start-up;
        // its positive button starts the optimization settings for a result.
        PreferenceUtils.setAutostartEnabled(org.robolectric.RuntimeEnvironment.getApplication(), true);
        MainActivity activity = launch(Intent.ACTION_MAIN).get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }
}
