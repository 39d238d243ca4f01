/*
 * Replacement of io.realm.RealmQuery for this build: conditions on the fields of one model class,
 * all of which must hold; fields are read by reflection. An unknown field name or a value of the
 * wrong type throws IllegalArgumentException, as in Realm.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<Predicate<Object>> conditions = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        Field field = field(fieldName, String.class);
        conditions.add(row -> Objects.equals(RealmStore.get(field, row), value));
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        Field field = field(fieldName, boolean.class, Boolean.class);
        conditions.add(row -> Objects.equals(RealmStore.get(field, row), value));
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        Field field = field(fieldName, INTEGER_TYPES);
        conditions.add(row -> {
            Object fieldValue = RealmStore.get(field, row);
            if (fieldValue == null || value == null) {
                return fieldValue == value;
            }
            return ((Number) fieldValue).longValue() == value;
        });
        return this;
    }

    public RealmQuery<E> lessThan(String fieldName, long value) {
        Field field = field(fieldName, INTEGER_TYPES);
        conditions.add(row -> {
            Object fieldValue = RealmStore.get(field, row);
            return fieldValue != null && ((Number) fieldValue).longValue() < value;
        });
        return this;
    }

    public RealmQuery<E> greaterThan(String fieldName, long value) {
        Field field = field(fieldName, INTEGER_TYPES);
        conditions.add(row -> {
            Object fieldValue = RealmStore.get(field, row);
            return fieldValue != null && ((Number) fieldValue).longValue() > value;
        });
        return this;
    }

    public RealmResults<E> findAll() {
        realm.checkOpen();
        return new RealmResults<>(realm, clazz, new ArrayList<>(conditions), null, null, true);
    }

    /**
     * On a thread with a Looper the results are empty until the query's result is delivered on that
     * looper: the change listeners are called once with a null change set, then with what was
     * committed after the query ran.
     */
    public RealmResults<E> findAllAsync() {
        realm.checkOpen();
        RealmResults<E> results = new RealmResults<>(realm, clazz, new ArrayList<>(conditions), null, null, false);
        results.load();
        return results;
    }

    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }

    public long count() {
        return findAll().size();
    }

    private static final Class<?>[] INTEGER_TYPES = {
            long.class, int.class, short.class, byte.class, Long.class, Integer.class, Short.class, Byte.class };

    private Field field(String fieldName, Class<?>... types) {
        Field field = RealmStore.field(clazz, fieldName);
        for (Class<?> type : types) {
            if (field.getType() == type) {
                return field;
            }
        }
        throw new IllegalArgumentException("Field '" + fieldName + "': type mismatch. Was " + field.getType().getSimpleName()
                + ", expected " + types[0].getSimpleName() + ".");
    }
}
