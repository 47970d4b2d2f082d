/*
 * Robolectric tests for the app-selection screen and for the exit transition back to its settings
 * row. The first test installs fake packages through the shadow package manager and opens
 * MainActivity. It then reaches the screen through the settings tab and checks the rows it lists,
 * how taps change each app's stored state and the row order, and how search filters the list. The
 * second test inflates the exit transition set and runs single transitions of it on bare views,
 * without any activity. Both tests share the default Realm store, which is emptied around every
 * test.
 */
package com.belvonex.screenrecorder.settings;

import android.animation.Animator;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.transition.TransitionInflater;
import android.transition.TransitionSet;
import android.transition.TransitionValues;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SearchView;
import android.widget.Switch;
import android.widget.TextView;

import com.belvonex.screen.recorder.R;
import com.belvonex.screenrecorder.MainActivity;
import com.belvonex.screenrecorder.realmdatabase.ApplicationItem;
import com.belvonex.screenrecorder.realmdatabase.ApplicationItemRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.realm.Realm;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApplicationListActivityTest {

    @Before
    @After
    public void clearStore() {
        Realm.getDefaultInstance().where(ApplicationItem.class).findAll().deleteAllFromRealm();
    }

    /** Installs a package as the device has it: a label, an icon and, if launchable, a launcher activity. */
    public static void install(String pkg, String label, boolean launchable) {
        // The package is registered with the shadow package manager, so the app list sees it just
        // as it would see a real installed app.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        pm.setApplicationIcon(pkg, new ColorDrawable(0xff336699));
        // Only a launchable package gets a MAIN/LAUNCHER activity, and the first test expects the
        // non-launchable "Sync Service" to be left out of the list.
        if (launchable) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            pm.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(main, filter);
        }
    }

    /** The rows as shown, top to bottom; an enabled app is marked with "*". */
    private static List<String> rows(RecyclerView list) {
        // Idling the main looper first lets pending adapter updates from clicks or search queries
        // be laid out before the rows are read.
        shadowOf(getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // This assumes every adapter position has a bound view holder, which holds for the
            // four rows here; a row that is not laid out would give null.
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            boolean on = ((Switch) row.findViewById(R.id.vh_app_switch)).isChecked();
            names.add(((TextView) row.findViewById(R.id.vh_app_name)).getText() + (on ? "*" : ""));
        }
        return names;
    }

    @Test
    public void listsLaunchableAppsFiltersAndMovesAnEnabledAppToTheTop() throws Exception {
        install("org.example.notes", "Notes", true);
        install("org.example.camera", "Camera", true);
        install("org.example.browser", "Browser", true);
        install("org.example.sync", "Sync Service", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Context context = main;
        // This polls for up to 300 × 10 ms, about three seconds, until the repository holds four
        // entries, matching the four rows asserted below, before it moves on.
        for (int i = 0; i < 300 && ApplicationItemRepository.getApplications(context).size() < 4; i++) {
            Thread.sleep(10);
        }
        shadowOf(getMainLooper()).idle();
        main.findViewById(R.id.txtBottomTabsSettings).performClick();
        shadowOf(getMainLooper()).idle();
        // The app-selection row only records the intent to start the next activity, so the test
        // builds that activity itself from the captured intent.
        main.findViewById(R.id.btnSettingsSelectApps).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ApplicationListActivity.class.getName(), next.getComponent().getClassName());

        ApplicationListActivity activity =
                Robolectric.buildActivity(ApplicationListActivity.class, next).setup().get();
        RecyclerView list = activity.findViewById(R.id.a_app_list_recycler_view);
        // The rows come in alphabetical order with none starred. "Sync Service" is missing because
        // it has no launcher activity, and the list also contains the app's own entry.
        assertEquals(Arrays.asList("Browser", "Camera", "Notes", "Screen Recorder"), rows(list));

        // Position 2 is "Notes". Tapping its container enables it, and the next assertion shows
        // the enabled app moves above the alphabetical rest.
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.vh_app_container).performClick();
        assertEquals(Arrays.asList("Notes*", "Browser", "Camera", "Screen Recorder"), rows(list));
        // State 1 is what a plain row tap stores. The autorecord tap on the same app, now at
        // position 0, raises it to 2.
        assertEquals(1, ApplicationItemRepository.getApplicationState(activity, "org.example.notes"));
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.vh_lay_autorecord_container).performClick();
        assertEquals(2, ApplicationItemRepository.getApplicationState(activity, "org.example.notes"));

        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbarSettings))
                .getMenu().findItem(R.id.search).getActionView();
        // "o" matches Notes, Browser and Screen Recorder but not Camera, and the enabled Notes
        // stays on top among the matches.
        search.setQuery("o", false);
        assertEquals(Arrays.asList("Notes*", "Browser", "Screen Recorder"), rows(list));
        // An empty query brings back the full list with the same order and star as before the
        // search.
        search.setQuery("", false);
        assertEquals(Arrays.asList("Notes*", "Browser", "Camera", "Screen Recorder"), rows(list));
    }

    @Test
    public void theTransitionBackToTheSettingsRowEndsAtTheRowTitleAndSparesMissingViews() {
        Context context = RuntimeEnvironment.getApplication();
        TransitionSet out = (TransitionSet) TransitionInflater.from(context)
                .inflateTransition(R.transition.button_activity_transition_out);
        FrameLayout root = new FrameLayout(context);
        // The toolbar title (20sp) ends as the row title (18sp), laid out at that size, unscaled.
        TextView title = new TextView(context);
        title.setTransitionName("trans_text:apps");
        TransitionValues start = new TransitionValues(title);
        TransitionValues end = new TransitionValues(title);
        // Start and end values are captured from the same plain TextView, so the 18sp end size
        // checked below is set by the transition rather than read from these values.
        out.getTransitionAt(2).captureStartValues(start);
        out.getTransitionAt(2).captureEndValues(end);
        Animator text = out.getTransitionAt(2).createAnimator(root, start, end);
        // end() right after start() jumps the animator to its final values at once, so the
        // assertions see the end state without advancing any clock.
        text.start();
        text.end();
        assertEquals(context.getResources().getDimension(R.dimen.list_button_title_text_size), title.getTextSize(), 0.01f);
        // A scale of exactly 1 shows that the end size comes from the text size itself, not from
        // scaling a 20sp view down.
        assertEquals(1f, title.getScaleX(), 0f);
        // A toolbar only in the starting scene has no end values, and gets no animator.
        assertNull(out.getTransitionAt(1).createAnimator(root, new TransitionValues(new View(context)), null));
        // A list of zero size has no drawing cache, so no snapshot is taken.
        TransitionValues list = new TransitionValues(new RecyclerView(context));
        // The transition at index 3 stores nothing for a RecyclerView that was never measured.
        out.getTransitionAt(3).captureStartValues(list);
        assertTrue(list.values.isEmpty());
    }
}
