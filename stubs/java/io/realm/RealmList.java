/*
 * Replacement of io.realm.RealmList for this build: a plain list of linked objects. When its owner
 * is copied into a Realm the elements are stored as rows of their own (see RealmStore).
 */
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmList<E> extends AbstractList<E> {

    private final List<E> elements = new ArrayList<>();

    public RealmList() {
    }

    @Override
    public E get(int location) {
        return elements.get(location);
    }

    @Override
    public int size() {
        return elements.size();
    }

    @Override
    public void add(int location, E element) {
        elements.add(location, element);
    }

    @Override
    public E set(int location, E element) {
        return elements.set(location, element);
    }

    @Override
    public E remove(int location) {
        return elements.remove(location);
    }
}
