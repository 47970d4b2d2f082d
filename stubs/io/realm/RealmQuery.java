package io.realm;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for Realm's RealmQuery: narrows the objects {@link Realm#where(Class)} found, comparing
 * the model fields named by the conditions.
 */
public class RealmQuery<E extends RealmObject> {

    private final List<E> matches;

    RealmQuery(List<E> objects) {
        matches = objects;
    }

    /**
     * Keeps the objects whose field equals the value.
     */
    public RealmQuery<E> equalTo(String field, String value) {
        Iterator<E> iterator = matches.iterator();
        while (iterator.hasNext()) {
            if (!value.equals(fieldValue(iterator.next(), field))) {
                iterator.remove();
            }
        }
        return this;
    }

    /**
     * Keeps the objects whose field contains the value, ignoring letter case with
     * {@link Case#INSENSITIVE}.
     */
    public RealmQuery<E> contains(String field, String value, Case casing) {
        String part = casing == Case.INSENSITIVE ? value.toLowerCase(Locale.ROOT) : value;
        Iterator<E> iterator = matches.iterator();
        while (iterator.hasNext()) {
            String text = (String) fieldValue(iterator.next(), field);
            if (text != null && casing == Case.INSENSITIVE) {
                text = text.toLowerCase(Locale.ROOT);
            }
            if (text == null || !text.contains(part)) {
                iterator.remove();
            }
        }
        return this;
    }

    /**
     * All matches.
     */
    public RealmResults<E> findAll() {
        return new RealmResults<>(matches);
    }

    /**
     * The first match, or null when nothing matches.
     */
    public E findFirst() {
        return matches.isEmpty() ? null : matches.get(0);
    }

    /**
     * Reads the model field of that name.
     */
    static Object fieldValue(Object object, String name) {
        try {
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalArgumentException("No readable field " + name + " in " + object.getClass().getName(), e);
        }
    }
}
