/*
 * Tests the Realm-backed application list. It covers how an item's enabled and recording flags
 * depend on each other, and how ApplicationItemRepository adds installed packages, orders them,
 * finds an item's index and reports a package's state. The store is emptied before and after every
 * test, so rows from one test never reach another.
 */
package com.belvonex.screenrecorder.realmdatabase;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.realm.Realm;

import static com.belvonex.screenrecorder.settings.ApplicationListActivityTest.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApplicationItemRepositoryTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void clearStore() {
        Realm.getDefaultInstance().where(ApplicationItem.class).findAll().deleteAllFromRealm();
    }

    @Test
    public void recordingNeedsEnabledAndDisablingStopsRecording() {
        ApplicationItem item = new ApplicationItem();
        item.setRecordingEnabled(true);
        // Turning recording on also enables the item, while turning it off leaves the item
        // enabled; disabling the item clears recording.
        assertTrue(item.isEnabled());
        item.setRecordingEnabled(false);
        assertTrue(item.isEnabled());
        item.setRecordingEnabled(true);
        item.setEnabled(false);
        assertFalse(item.isRecordingEnabled());
    }

    private List<String> names(List<ApplicationItem> items) {
        List<String> names = new ArrayList<>();
        for (ApplicationItem item : items) {
            names.add(item.getName());
        }
        return names;
    }

    @Test
    public void enabledAppsComeFirstThenByNameAndTheStateFollowsTheFlags() {
        install("org.example.b", "Beta", true);
        install("org.example.a", "Alpha", true);
        install("org.example.c", "Gamma", true);
        // The last package is never installed, and the asserted list shows it is not added.
        for (String pkg : new String[]{"org.example.b", "org.example.a", "org.example.c", "org.example.missing"}) {
            ApplicationItemRepository.addApplication(context, pkg);
        }
        List<ApplicationItem> items = ApplicationItemRepository.getApplications(context);
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), names(items));
        // With nothing enabled, the list is ordered by name alone and Gamma's state is 0.
        assertEquals(0, ApplicationItemRepository.getApplicationState(context, "org.example.c"));

        ApplicationItem gamma = items.get(2);
        gamma.setRecordingEnabled(true);
        // items.get(1) is Beta in the first order; changes made through the returned items show up
        // in the next query.
        items.get(1).setEnabled(true);
        // Enabled items come first and are sorted by name among themselves, so Beta and Gamma
        // precede Alpha and Gamma lands at index 1.
        assertEquals(Arrays.asList("Beta", "Gamma", "Alpha"), names(ApplicationItemRepository.getApplications(context)));
        assertEquals(1, ApplicationItemRepository.indexOfApplication(context, gamma));
        // As asserted, the state is 2 for enabled with recording, 1 for enabled only, and 0 for a
        // package not in the list.
        assertEquals(2, ApplicationItemRepository.getApplicationState(context, "org.example.c"));
        assertEquals(1, ApplicationItemRepository.getApplicationState(context, "org.example.b"));
        assertEquals(0, ApplicationItemRepository.getApplicationState(context, "org.example.missing"));
    }
}
