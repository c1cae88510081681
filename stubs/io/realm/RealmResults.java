package io.realm;

import java.util.AbstractList;
import java.util.List;

/** Stand-in for Realm's RealmResults: the objects a query found, in order. */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final List<E> items;

    RealmResults(List<E> items) {
        this.items = items;
    }

    @Override
    public E get(int location) {
        return items.get(location);
    }

    @Override
    public int size() {
        return items.size();
    }

    /** The first object; throws IndexOutOfBoundsException when there is none. */
    public E first() {
        if (items.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return items.get(0);
    }
}
