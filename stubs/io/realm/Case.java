package io.realm;

/**
 * Stand-in for Realm's Case: whether a string condition of {@link RealmQuery} minds letter case.
 */
public enum Case {
    SENSITIVE,
    INSENSITIVE
}
