/*
 * Static helpers that fill a Realm table of ApplicationItem from the installed launchable apps,
 * keep it current and answer queries over it. Most methods call Realm.init, take the default
 * Realm, run a query or transaction and then call closeRealm. Listing, index lookup and search all
 * share one order: enabled items first, then by name ascending. For the same data, an index from
 * indexOfApplication therefore matches a position in getApplications. getApplicationState folds
 * the two flags of the first matching item into the codes 0, 1 or 2.
 */
package com.belvonex.screenrecorder.realmdatabase;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import io.realm.Case;
import io.realm.Realm;
import io.realm.Sort;

import java.util.List;

public class ApplicationItemRepository {
    private static String TAG = ApplicationItemRepository.class.getSimpleName();

    /**
     * Writes one disabled entry for each installed package that has a launch intent. The write
     * runs asynchronously, and the realm is closed only after it succeeds. When the store already
     * holds entries nothing is written and the realm is closed at once.
     */
    public static void syncInstalledApplications(Context context, final ApplicationRealmInterface callback) {
        final PackageManager packageManager = context.getPackageManager();
        // Realm.init must run before getDefaultInstance can open the default Realm.
        Realm.init(context);
        final Realm realm = Realm.getDefaultInstance();
        if (realm.isEmpty()) {
            // The package list is read on the calling thread and captured by the async transaction
            // below.
            final List<PackageInfo> installed = getInstalledPackages(context);

            realm.executeTransactionAsync(
                    new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            for (PackageInfo info : installed) {
                                // Packages with no launch intent are skipped, so only apps that
                                // can be opened from a launcher are stored.
                                if (isLaunchable(packageManager, info.packageName)) {
                                    ApplicationItem item = new ApplicationItem();
                                    item.setName(String.valueOf(info.applicationInfo.loadLabel(packageManager)));
                                    item.setPackageName(info.packageName);
                                    // New entries start off, and setEnabled(false) also leaves
                                    // recording off.
                                    item.setEnabled(false);

                                    realm.insert(item);
                                }
                            }
                        }
                    },
                    new Realm.Transaction.OnSuccess() {
                        @Override
                        public void onSuccess() {
                            closeRealm();
                        }
                    });
        } else {
            realm.close();
        }
    }

    /**
     * Deletes every entry whose package name equals the argument exactly. If nothing matches,
     * nothing is deleted. The transaction runs synchronously on the calling thread.
     */
    public static void removeApplication(Context context, final String packageName) {
        Realm.init(context);
        final Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.where(ApplicationItem.class)
                        .equalTo("packageName", packageName)
                        .findAll()
                        .deleteAllFromRealm();
            }
        });
        closeRealm();
    }

    public static void addApplication(Context context, final String packageName) {
        final PackageInfo info = findPackageInfo(context, packageName);
        // An uninstalled or unknown package gives null from findPackageInfo, and nothing is
        // stored.
        if (info == null) return;
        try {
            Realm.init(context);
            Realm realm = Realm.getDefaultInstance();
            realm.beginTransaction();
            ApplicationItem item = new ApplicationItem();
            item.setName(String.valueOf(info.applicationInfo.loadLabel(context.getPackageManager())));
            item.setPackageName(info.packageName);
            item.setEnabled(false);
            // No existing entry is looked up first, so each call inserts one new row.
            realm.insert(item);
            realm.commitTransaction();
        } finally {
            closeRealm();
        }
    }

    public static List<ApplicationItem> getApplications(Context context) {
        try {
            Realm.init(context);
            Realm realm = Realm.getDefaultInstance();
            // Enabled descending puts true before false. For example, B(on), A(off) and C(on) sort
            // to B, C, A.
            String[] fields = {"enabled", "name"};
            Sort[] sorts = {Sort.DESCENDING, Sort.ASCENDING};
            List<ApplicationItem> list = realm.where(ApplicationItem.class)
                    .findAll()
                    .sort(fields, sorts);
            return list;
        } finally {
            closeRealm();
        }
    }

    public static int indexOfApplication(Context context, ApplicationItem item) {
        try {
            Realm.init(context);
            String[] fields = {"enabled", "name"};
            Sort[] sorts = {Sort.DESCENDING, Sort.ASCENDING};
            return Realm.getDefaultInstance().where(ApplicationItem.class)
                    .findAll()
                    .sort(fields, sorts)
                    .indexOf(item);
        } finally {
            closeRealm();
        }
    }

    /**
     * Matches entries whose name contains the keyword, ignoring case. This method does not call
     * Realm.init, so Realm must already be initialised by another call.
     */
    public static List<ApplicationItem> searchApplications(final String keyword) {
        String[] fields = {"enabled", "name"};
        Sort[] sorts = {Sort.DESCENDING, Sort.ASCENDING};
        List<ApplicationItem> list = Realm.getDefaultInstance().where(ApplicationItem.class)
                .contains("name", keyword, Case.INSENSITIVE)
                .findAll()
                .sort(fields, sorts);
        closeRealm();
        // Logs the number of matches at error level under TAG.
        Log.e(TAG, "size: " + list.size());
        return list;
    }

    /**
     * Closes the default Realm instance on the calling thread unless it is already closed.
     */
    private static void closeRealm() {
        if (!Realm.getDefaultInstance().isClosed()) {
            Realm.getDefaultInstance().close();
        }
    }

    private static boolean isLaunchable(PackageManager packageManager, String packageName) {
        Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
        return launchIntent != null;
    }

    private static List<PackageInfo> getInstalledPackages(Context context) {
        return context.getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);
    }

    /**
     * Returns null when the package is not installed. The lookup exception is only printed.
     */
    private static PackageInfo findPackageInfo(Context context, String packageName) {
        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Returns 0 when no entry matches or the entry is off, 1 when it is on without recording, and
     * 2 when both flags are on. The match is a case-insensitive substring on packageName, and the
     * first hit is used. For example, "com.a" also matches "com.a.b".
     */
    public static int getApplicationState(Context context, final String packageName) {
        int state = 0;
        try {
            Realm.init(context);
            Realm realm = Realm.getDefaultInstance();
            ApplicationItem item = realm.where(ApplicationItem.class)
                    .contains("packageName", packageName, Case.INSENSITIVE)
                    .findFirst();
            if (item == null) return state;
            if (item.isEnabled()) {
                state = item.isRecordingEnabled() ? 2:1;
            }
            return state;
        } finally {
            closeRealm();
        }

    }
}
