package io.realm;

import com.belvonex.screenrecorder.realmdatabase.ApplicationItem;

import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.internal.OsObject;
import io.realm.internal.SharedRealm;
import io.realm.internal.Table;
import io.realm.internal.c_2;
import io.realm.log.RealmLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApplicationItemRealmProxy extends ApplicationItem implements io.realm.a_2, io.realm.internal.k {
    private static final List<String> FIELD_NAMES;
    private ApplicationItemColumnInfo columnInfo;
    private h<ApplicationItem> proxyState;

    static {
        ArrayList arrayList = new ArrayList();
        arrayList.add("name");
        arrayList.add("packageName");
        arrayList.add("enabled");
        arrayList.add("autoRecord");
        FIELD_NAMES = Collections.unmodifiableList(arrayList);
    }

    ApplicationItemRealmProxy() {
        this.proxyState.e();
    }

    @Override
    public void i() {
        // Setup runs only once. Later calls leave the existing proxyState and columnInfo
        // untouched.
        if (this.proxyState == null) {
            // The column info and the four proxyState settings are all taken from the context
            // currently held in b_2.g_3.
            b_2.b_3 context = b_2.g_3.get();
            this.columnInfo = (ApplicationItemColumnInfo) context.c();
            this.proxyState = new h<>(this);
            this.proxyState.a(context.a());
            this.proxyState.a(context.b());
            this.proxyState.a(context.d());
            this.proxyState.a(context.e());
        }
    }

    @Override
    public String e() {
        // Every getter calls a().e() before it reads the row.
        this.proxyState.a().e();
        return this.proxyState.b().k(this.columnInfo.nameIndex);
    }

    @Override
    public void c(String str) {
        // When proxyState.d() is true, the write goes through the row's table at row.c(). It is
        // dropped entirely when proxyState.c() is false, and the a().e() call on the other path is
        // not made.
        if (this.proxyState.d()) {
            if (this.proxyState.c()) {
                io.realm.internal.m row = this.proxyState.b();
                if (str == null) {
                    row.b().a(this.columnInfo.nameIndex, row.c(), true);
                } else {
                    row.b().a(this.columnInfo.nameIndex, row.c(), str, true);
                }
            }
            return;
        }
        this.proxyState.a().e();
        // A null name is written with a separate clearing call instead of the string setter.
        if (str == null) {
            this.proxyState.b().c(this.columnInfo.nameIndex);
        } else {
            this.proxyState.b().a(this.columnInfo.nameIndex, str);
        }
    }

    @Override
    public String f() {
        this.proxyState.a().e();
        return this.proxyState.b().k(this.columnInfo.packageNameIndex);
    }

    @Override
    public void d(String str) {
        if (this.proxyState.d()) {
            if (this.proxyState.c()) {
                io.realm.internal.m row = this.proxyState.b();
                if (str == null) {
                    row.b().a(this.columnInfo.packageNameIndex, row.c(), true);
                } else {
                    row.b().a(this.columnInfo.packageNameIndex, row.c(), str, true);
                }
            }
            return;
        }
        this.proxyState.a().e();
        if (str == null) {
            this.proxyState.b().c(this.columnInfo.packageNameIndex);
        } else {
            this.proxyState.b().a(this.columnInfo.packageNameIndex, str);
        }
    }

    @Override
    public boolean g() {
        this.proxyState.a().e();
        return this.proxyState.b().g(this.columnInfo.enabledIndex);
    }

    @Override
    public void c(boolean value) {
        // This follows the same two-path rule as the string setters, but a boolean has no null
        // case.
        if (this.proxyState.d()) {
            if (this.proxyState.c()) {
                io.realm.internal.m row = this.proxyState.b();
                row.b().a(this.columnInfo.enabledIndex, row.c(), value, true);
                return;
            }
            return;
        }
        this.proxyState.a().e();
        this.proxyState.b().a(this.columnInfo.enabledIndex, value);
    }

    @Override
    public boolean h() {
        this.proxyState.a().e();
        return this.proxyState.b().g(this.columnInfo.autoRecordIndex);
    }

    @Override
    public void d(boolean value) {
        if (this.proxyState.d()) {
            if (this.proxyState.c()) {
                io.realm.internal.m row = this.proxyState.b();
                row.b().a(this.columnInfo.autoRecordIndex, row.c(), value, true);
                return;
            }
            return;
        }
        this.proxyState.a().e();
        this.proxyState.b().a(this.columnInfo.autoRecordIndex, value);
    }

    public static r createObjectSchema(u realmSchema) {
        r objectSchema;
        // An existing ApplicationItem schema entry is returned unchanged, and the four fields are
        // defined only when the class is absent.
        if (!realmSchema.c("ApplicationItem")) {
            r created = realmSchema.b("ApplicationItem");
            created.b("name", RealmFieldType.STRING, false, false, false);
            created.b("packageName", RealmFieldType.STRING, false, false, false);
            created.b("enabled", RealmFieldType.BOOLEAN, false, false, true);
            created.b("autoRecord", RealmFieldType.BOOLEAN, false, false, true);
            objectSchema = created;
        } else {
            objectSchema = realmSchema.a("ApplicationItem");
        }
        return objectSchema;
    }

    public static ApplicationItemColumnInfo validateTable(SharedRealm sharedRealm, boolean allowExtraColumns) {
        if (!sharedRealm.a("class_ApplicationItem")) {
            throw new RealmMigrationNeededException(sharedRealm.g(), "The 'ApplicationItem' class is missing from the schema for this Realm.");
        }
        Table table = sharedRealm.b("class_ApplicationItem");
        long columnCount = table.b();
        // Fewer than four columns always fails. More than four fails unless allowExtraColumns is
        // set, in which case it is only logged.
        if (columnCount != 4) {
            if (columnCount < 4) {
                throw new RealmMigrationNeededException(sharedRealm.g(), "Field count is less than expected - expected 4 but was " + columnCount);
            } else if (!allowExtraColumns) {
                throw new RealmMigrationNeededException(sharedRealm.g(), "Field count is more than expected - expected 4 but was " + columnCount);
            } else {
                RealmLog.a("Field count is more than expected - expected 4 but was %1$d", Long.valueOf(columnCount));
            }
        }
        // The column name-to-type map covers every column, including extra ones, so fields are
        // matched by name and not by position.
        HashMap columnTypes = new HashMap();
        for (long j = 0; j < columnCount; j++) {
            columnTypes.put(table.b(j), table.c(j));
        }
        ApplicationItemColumnInfo columnInfo = new ApplicationItemColumnInfo(sharedRealm, table);
        // Any primary key on this table is rejected. Each later check runs only if every earlier
        // one passed, and the first failure throws.
        if (table.d()) {
            throw new RealmMigrationNeededException(sharedRealm.g(), "Primary Key defined for field " + table.b(table.c()) + " was removed.");
        } else if (!columnTypes.containsKey("name")) {
            throw new RealmMigrationNeededException(sharedRealm.g(), "Missing field 'name' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        } else if (columnTypes.get("name") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(sharedRealm.g(), "Invalid type 'String' for field 'name' in existing Realm file.");
        } else if (!table.a(columnInfo.nameIndex)) {
            throw new RealmMigrationNeededException(sharedRealm.g(), "Field 'name' is required. Either set @Required to field 'name' or migrate using RealmObjectSchema.setNullable().");
        } else if (!columnTypes.containsKey("packageName")) {
            throw new RealmMigrationNeededException(sharedRealm.g(), "Missing field 'packageName' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        } else if (columnTypes.get("packageName") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(sharedRealm.g(), "Invalid type 'String' for field 'packageName' in existing Realm file.");
        } else if (!table.a(columnInfo.packageNameIndex)) {
            throw new RealmMigrationNeededException(sharedRealm.g(), "Field 'packageName' is required. Either set @Required to field 'packageName' or migrate using RealmObjectSchema.setNullable().");
        } else if (!columnTypes.containsKey("enabled")) {
            throw new RealmMigrationNeededException(sharedRealm.g(), "Missing field 'enabled' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        } else if (columnTypes.get("enabled") != RealmFieldType.BOOLEAN) {
            throw new RealmMigrationNeededException(sharedRealm.g(), "Invalid type 'boolean' for field 'enabled' in existing Realm file.");
        } else if (table.a(columnInfo.enabledIndex)) {
            throw new RealmMigrationNeededException(sharedRealm.g(), "Field 'enabled' does support null values in the existing Realm file. Use corresponding boxed type for field 'enabled' or migrate using RealmObjectSchema.setNullable().");
        } else if (!columnTypes.containsKey("autoRecord")) {
            throw new RealmMigrationNeededException(sharedRealm.g(), "Missing field 'autoRecord' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        } else if (columnTypes.get("autoRecord") != RealmFieldType.BOOLEAN) {
            throw new RealmMigrationNeededException(sharedRealm.g(), "Invalid type 'boolean' for field 'autoRecord' in existing Realm file.");
        } else if (table.a(columnInfo.autoRecordIndex)) {
            throw new RealmMigrationNeededException(sharedRealm.g(), "Field 'autoRecord' does support null values in the existing Realm file. Use corresponding boxed type for field 'autoRecord' or migrate using RealmObjectSchema.setNullable().");
        } else {
            return columnInfo;
        }
    }

    public static String getTableName() {
        return "class_ApplicationItem";
    }

    public static ApplicationItem copyOrUpdate(i realm, ApplicationItem applicationItem, boolean update, Map<o, io.realm.internal.k> cache) {
        // This check runs before the same-path shortcut below, so a source whose c_3 differs from
        // realm.c_3 is rejected even when its path matches.
        if ((applicationItem instanceof io.realm.internal.k) && ((io.realm.internal.k) applicationItem).k().a() != null && ((io.realm.internal.k) applicationItem).k().a().c_3 != realm.c_3) {
            throw new IllegalArgumentException("Objects which belong to Realm instances in other threads cannot be copied into this Realm instance.");
        }
        // A source already attached to a realm with an equal path g() is returned as is, and
        // nothing is copied.
        if ((applicationItem instanceof io.realm.internal.k) && ((io.realm.internal.k) applicationItem).k().a() != null && ((io.realm.internal.k) applicationItem).k().a().g().equals(realm.g())) {
            return applicationItem;
        }
        b_2.b_3 context = b_2.g_3.get();
        io.realm.internal.k cachedProxy = cache.get(applicationItem);
        // A source already in the cache maps to the proxy made for it earlier, so it never gets a
        // second row.
        return cachedProxy != null ? (ApplicationItem) cachedProxy : copy(realm, applicationItem, update, cache);
    }

    public static ApplicationItem copy(i realm, ApplicationItem applicationItem, boolean update, Map<o, io.realm.internal.k> cache) {
        io.realm.internal.k cachedProxy = cache.get(applicationItem);
        if (cachedProxy != null) {
            return (ApplicationItem) cachedProxy;
        }
        // The new object is created with an empty list as the third argument.
        ApplicationItem applicationItem2 = realm.a(ApplicationItem.class, false, Collections.emptyList());
        // The mapping is stored before any field is copied, so a later lookup of the same source
        // during this copy finds the new target.
        cache.put(applicationItem, (io.realm.internal.k) applicationItem2);
        io.realm.a_2 source = (io.realm.a_2) applicationItem;
        io.realm.a_2 target = (io.realm.a_2) applicationItem2;
        target.c(source.e());
        target.d(source.f());
        target.c(source.g());
        target.d(source.h());
        return applicationItem2;
    }

    public static long insert(i realm, ApplicationItem applicationItem, Map<o, Long> cache) {
        // An object already attached to a realm with this path is not inserted again. Its existing
        // row index is returned instead.
        if ((applicationItem instanceof io.realm.internal.k) && ((io.realm.internal.k) applicationItem).k().a() != null && ((io.realm.internal.k) applicationItem).k().a().g().equals(realm.g())) {
            return ((io.realm.internal.k) applicationItem).k().b().c();
        }
        Table table = realm.b(ApplicationItem.class);
        long nativePtr = table.getNativePtr();
        ApplicationItemColumnInfo columnInfo = (ApplicationItemColumnInfo) realm.f.d(ApplicationItem.class);
        long rowIndex = OsObject.b(realm.e, table);
        // The source is mapped to its new row index before the fields are written.
        cache.put(applicationItem, Long.valueOf(rowIndex));
        io.realm.a_2 source = (io.realm.a_2) applicationItem;
        String name = source.e();
        // A null name is stored as a null cell rather than being skipped.
        if (name != null) {
            Table.nativeSetString(nativePtr, columnInfo.nameIndex, rowIndex, name, false);
        } else {
            Table.nativeSetNull(nativePtr, columnInfo.nameIndex, rowIndex, false);
        }
        String packageName = source.f();
        if (packageName != null) {
            Table.nativeSetString(nativePtr, columnInfo.packageNameIndex, rowIndex, packageName, false);
        } else {
            Table.nativeSetNull(nativePtr, columnInfo.packageNameIndex, rowIndex, false);
        }
        Table.nativeSetBoolean(nativePtr, columnInfo.enabledIndex, rowIndex, source.g(), false);
        Table.nativeSetBoolean(nativePtr, columnInfo.autoRecordIndex, rowIndex, source.h(), false);
        return rowIndex;
    }

    public String toString() {
        // When p.a(this) is false, none of the getters are called.
        if (!p.a(this)) {
            return "Invalid object";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("ApplicationItem = proxy[");
        sb.append("{name:");
        // The getter is called twice here, once for the null test and once for the value.
        sb.append(e() != null ? e() : "null");
        sb.append("}");
        sb.append(",");
        sb.append("{packageName:");
        sb.append(f() != null ? f() : "null");
        sb.append("}");
        sb.append(",");
        sb.append("{enabled:");
        sb.append(g());
        sb.append("}");
        sb.append(",");
        sb.append("{autoRecord:");
        sb.append(h());
        sb.append("}");
        sb.append("]");
        return sb.toString();
    }

    @Override
    public h<?> k() {
        return this.proxyState;
    }

    public int hashCode() {
        String realmPath = this.proxyState.a().g();
        String tableName = this.proxyState.b().b().h();
        long rowIndex = this.proxyState.b().c();
        // 527 is 17 * 31, so the hash is ((pathHash + 527) * 31 + tableHash) * 31 plus the folded
        // row index, and a null path or table name counts as 0. equals compares the same three
        // values, so the two stay consistent.
        int hashCode = ((((realmPath != null ? realmPath.hashCode() : 0) + 527) * 31) + (tableName != null ? tableName.hashCode() : 0)) * 31;
        // This folds the 64-bit row index into an int. Row 5 adds 5, and row 4294967296 (2^32)
        // adds 1, because the high word 1 is XORed onto a low word of 0.
        return hashCode + (int) ((rowIndex >>> 32) ^ rowIndex);
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj != null && getClass() == obj.getClass()) {
            ApplicationItemRealmProxy applicationItemRealmProxy = (ApplicationItemRealmProxy) obj;
            String realmPath = this.proxyState.a().g();
            String otherRealmPath = applicationItemRealmProxy.proxyState.a().g();
            if (realmPath == null ? otherRealmPath != null : !realmPath.equals(otherRealmPath)) {
                return false;
            }
            String tableName = this.proxyState.b().b().h();
            String otherTableName = applicationItemRealmProxy.proxyState.b().b().h();
            if (tableName == null ? otherTableName != null : !tableName.equals(otherTableName)) {
                return false;
            }
            return this.proxyState.b().c() == applicationItemRealmProxy.proxyState.b().c();
        }
        return false;
    }

    /**
     * Holds the column index of each of the four fields, resolved by name and type from the table.
     */
    static final class ApplicationItemColumnInfo extends c_2 {
        long autoRecordIndex;
        long enabledIndex;
        long nameIndex;
        long packageNameIndex;

        ApplicationItemColumnInfo(SharedRealm sharedRealm, Table table) {
            // The 4 passed here matches the four index fields this class keeps.
            super(4);
            this.nameIndex = a(table, "name", RealmFieldType.STRING);
            this.packageNameIndex = a(table, "packageName", RealmFieldType.STRING);
            this.enabledIndex = a(table, "enabled", RealmFieldType.BOOLEAN);
            this.autoRecordIndex = a(table, "autoRecord", RealmFieldType.BOOLEAN);
        }

        ApplicationItemColumnInfo(c_2 source, boolean mutable) {
            super(source, mutable);
            // The indices are copied from source into the new instance through the override below.
            a(source, this);
        }

        @Override
        protected final c_2 a(boolean mutable) {
            return new ApplicationItemColumnInfo(this, mutable);
        }

        @Override
        protected final void a(c_2 source, c_2 destination) {
            ApplicationItemColumnInfo columnInfo = (ApplicationItemColumnInfo) source;
            ApplicationItemColumnInfo columnInfo2 = (ApplicationItemColumnInfo) destination;
            columnInfo2.nameIndex = columnInfo.nameIndex;
            columnInfo2.packageNameIndex = columnInfo.packageNameIndex;
            columnInfo2.enabledIndex = columnInfo.enabledIndex;
            columnInfo2.autoRecordIndex = columnInfo.autoRecordIndex;
        }
    }
}
