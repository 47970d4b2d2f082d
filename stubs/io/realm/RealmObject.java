package io.realm;

/**
 * Stand-in for Realm's RealmObject: the base class of the models kept in the in-memory store of
 * {@link Realm}. The store reads a model's fields by name, so the base class adds nothing.
 */
public abstract class RealmObject {
}
