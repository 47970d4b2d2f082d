package io.realm;

/**
 * Stand-in for Realm's Sort: the direction of one sort field of {@link RealmResults}.
 */
public enum Sort {
    ASCENDING,
    DESCENDING
}
