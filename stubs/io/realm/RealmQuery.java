/*
 * Filters the stored objects of one class by conditions on field values, all of which must hold,
 * and can sort the matches by one field; findAll copies the matches into a fixed list, unlike
 * Realm, whose RealmResults follow later writes.
 */
package io.realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Stand-in for Realm's RealmQuery: conditions on field values, joined by AND. */
public class RealmQuery<E extends RealmObject> {

    /** One condition on a field. */
    private interface Condition {
        boolean matches(Object value);
    }

    private final Class<E> clazz;
    private final List<String> fields = new ArrayList<>();
    private final List<Condition> conditions = new ArrayList<>();

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    private RealmQuery<E> add(String fieldName, Condition condition) {
        fields.add(fieldName);
        conditions.add(condition);
        return this;
    }

    private RealmQuery<E> equal(String fieldName, final Object expected) {
        return add(fieldName, new Condition() {
            @Override
            public boolean matches(Object value) {
                if (value instanceof Number && expected instanceof Number) {
                    return ((Number) value).doubleValue() == ((Number) expected).doubleValue();
                }
                return expected == null ? value == null : expected.equals(value);
            }
        });
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return equal(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return equal(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return equal(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return equal(fieldName, value);
    }

    public RealmQuery<E> greaterThan(String fieldName, final long value) {
        return add(fieldName, new Condition() {
            @Override
            public boolean matches(Object fieldValue) {
                return fieldValue instanceof Number && ((Number) fieldValue).doubleValue() > value;
            }
        });
    }

    /** The matching objects in the order they were first stored. */
    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<>();
        for (E object : Realm.objects(clazz)) {
            boolean matches = true;
            for (int i = 0; i < conditions.size() && matches; i++) {
                matches = conditions.get(i).matches(Realm.fieldValue(object, fields.get(i)));
            }
            if (matches) {
                found.add(object);
            }
        }
        return new RealmResults<>(found);
    }

    /** The matching objects ordered by a field; nulls come first in ascending order. */
    public RealmResults<E> findAllSorted(final String fieldName, final Sort sortOrder) {
        List<E> found = new ArrayList<>(findAll());
        Collections.sort(found, new Comparator<E>() {
            @SuppressWarnings("unchecked")
            @Override
            public int compare(E a, E b) {
                Comparable<Object> x = (Comparable<Object>) Realm.fieldValue(a, fieldName);
                Comparable<Object> y = (Comparable<Object>) Realm.fieldValue(b, fieldName);
                int result = x == null ? (y == null ? 0 : -1) : (y == null ? 1 : x.compareTo(y));
                return sortOrder == Sort.DESCENDING ? -result : result;
            }
        });
        return new RealmResults<>(found);
    }

    /** The first matching object, or null. */
    public E findFirst() {
        RealmResults<E> found = findAll();
        return found.isEmpty() ? null : found.get(0);
    }
}
