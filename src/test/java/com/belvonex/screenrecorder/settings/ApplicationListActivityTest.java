package com.belvonex.screenrecorder.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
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
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApplicationListActivityTest {

    @Before
    @After
    public void clearStore() {
        Realm.getDefaultInstance().where(ApplicationItem.class).a().a();
    }

    /** Installs a package as the device has it: a label, an icon and, if launchable, a launcher activity. */
    public static void install(String pkg, String label, boolean launchable) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        pm.setApplicationIcon(pkg, new ColorDrawable(0xff336699));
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
        shadowOf(getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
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
        for (int i = 0; i < 300 && ApplicationItemRepository.getApplications(context).size() < 4; i++) {
            Thread.sleep(10);
        }
        shadowOf(getMainLooper()).idle();
        main.findViewById(R.id.txtBottomTabsSettings).performClick();
        shadowOf(getMainLooper()).idle();
        main.findViewById(R.id.btnSettingsSelectApps).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ApplicationListActivity.class.getName(), next.getComponent().getClassName());

        ApplicationListActivity activity =
                Robolectric.buildActivity(ApplicationListActivity.class, next).setup().get();
        RecyclerView list = activity.findViewById(R.id.a_app_list_recycler_view);
        assertEquals(Arrays.asList("Browser", "Camera", "Notes", "Screen Recorder"), rows(list));

        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.vh_app_container).performClick();
        assertEquals(Arrays.asList("Notes*", "Browser", "Camera", "Screen Recorder"), rows(list));
        assertEquals(1, ApplicationItemRepository.getApplicationState(activity, "org.example.notes"));
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.vh_lay_autorecord_container).performClick();
        assertEquals(2, ApplicationItemRepository.getApplicationState(activity, "org.example.notes"));

        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbarSettings))
                .getMenu().findItem(R.id.search).getActionView();
        search.setQuery("o", false);
        assertEquals(Arrays.asList("Notes*", "Browser", "Screen Recorder"), rows(list));
        search.setQuery("", false);
        assertEquals(Arrays.asList("Notes*", "Browser", "Camera", "Screen Recorder"), rows(list));
    }
}
