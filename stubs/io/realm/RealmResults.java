package io.realm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

/**
 * Stand-in for Realm's RealmResults: a list of stored objects that can delete them from the store
 * of {@link Realm} and give them sorted.
 */
public class RealmResults<E extends RealmObject> extends ArrayList<E> {

    RealmResults(Collection<E> objects) {
        super(objects);
    }

    /**
     * Deletes these objects from the store, which leaves these results empty.
     */
    public void deleteAllFromRealm() {
        Realm.remove(this);
        clear();
    }

    /**
     * These objects sorted by the fields in order, each in its own direction. Null sorts first in
     * ascending order.
     */
    public RealmResults<E> sort(final String[] fields, final Sort[] orders) {
        RealmResults<E> sorted = new RealmResults<>(this);
        Collections.sort(sorted, new Comparator<E>() {
            @Override
            public int compare(E left, E right) {
                for (int i = 0; i < fields.length; i++) {
                    int result = compareValues(RealmQuery.fieldValue(left, fields[i]),
                            RealmQuery.fieldValue(right, fields[i]));
                    if (result != 0) {
                        return orders[i] == Sort.DESCENDING ? -result : result;
                    }
                }
                return 0;
            }
        });
        return sorted;
    }

    @SuppressWarnings("unchecked")
    private static int compareValues(Object left, Object right) {
        if (left == null || right == null) {
            return left == right ? 0 : (left == null ? -1 : 1);
        }
        return ((Comparable<Object>) left).compareTo(right);
    }
}
