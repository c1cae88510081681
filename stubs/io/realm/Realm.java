package io.realm;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in for Realm: one store of RealmObjects for the process, kept in the file
 * "default.realm" of the app's files dir so it survives a restart. Objects are kept per class and
 * keyed by their @PrimaryKey field (objects of a class without one are only added); each commit
 * writes every object's fields to the file, and init reads them back. Queries hand out the stored
 * objects themselves, so setters called on them inside a transaction are stored on commit.
 */
public class Realm {

    /** A unit of writes run by executeTransaction. */
    public interface Transaction {
        void execute(Realm realm);
    }

    private static final ReentrantLock WRITE_LOCK = new ReentrantLock();
    private static File file;
    /** Class name to (key to object), in first-stored order. */
    private static Map<String, LinkedHashMap<Object, RealmObject>> store;

    private boolean inTransaction;

    private Realm() {
    }

    /** Points the default Realm at the files dir of this context and reads what it holds. */
    public static synchronized void init(Context context) {
        file = new File(context.getApplicationContext().getFilesDir(), "default.realm");
        store = load(file);
    }

    public static synchronized Realm getDefaultInstance() {
        if (store == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return new Realm();
    }

    public void close() {
        if (inTransaction) {
            cancelTransaction();
        }
    }

    public void beginTransaction() {
        WRITE_LOCK.lock();
        inTransaction = true;
    }

    /** Writes the store to the file and ends the transaction. */
    public void commitTransaction() {
        try {
            save();
        } finally {
            inTransaction = false;
            WRITE_LOCK.unlock();
        }
    }

    /** Drops the writes of this transaction by reading the store back from the file. */
    public void cancelTransaction() {
        synchronized (Realm.class) {
            store = load(file);
        }
        inTransaction = false;
        WRITE_LOCK.unlock();
    }

    /** Runs the writes in a transaction; if they throw, none of them is kept. */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException e) {
            cancelTransaction();
            throw e;
        }
        commitTransaction();
    }

    /** Stores a copy of the object, replacing a stored one with the same primary key. */
    public void insertOrUpdate(RealmObject object) {
        copyToRealmOrUpdate(object);
    }

    /** Stores a copy of the object like insertOrUpdate and returns the stored object. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
        E copy = copy(object);
        synchronized (Realm.class) {
            LinkedHashMap<Object, RealmObject> rows = rows(object.getClass().getName());
            Field key = primaryKey(object.getClass());
            rows.put(key == null ? rows.size() : fieldValue(copy, key.getName()), copy);
        }
        return copy;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    /** A copy of a stored object that is no longer tied to the store. */
    public <E extends RealmObject> E copyFromRealm(E object) {
        return copy(object);
    }

    /** The stored objects of a class, in first-stored order. */
    @SuppressWarnings("unchecked")
    static synchronized <E extends RealmObject> List<E> objects(Class<E> clazz) {
        return new ArrayList<>((Collection<E>) (Collection<?>) rows(clazz.getName()).values());
    }

    private static LinkedHashMap<Object, RealmObject> rows(String className) {
        LinkedHashMap<Object, RealmObject> rows = store.get(className);
        if (rows == null) {
            rows = new LinkedHashMap<>();
            store.put(className, rows);
        }
        return rows;
    }

    /** The value of a field of a stored class (declared in it or a superclass). */
    static Object fieldValue(Object object, String name) {
        for (Class<?> c = object.getClass(); c != RealmObject.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // declared higher up
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "'");
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : storedFields(clazz)) {
            if (field.isAnnotationPresent(io.realm.annotations.PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    private static List<Field> storedFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static <E> E newInstance(Class<E> clazz) throws ReflectiveOperationException {
        Constructor<E> constructor = clazz.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    /** A new object of the same class with the same field values. */
    @SuppressWarnings("unchecked")
    private static <E extends RealmObject> E copy(E object) {
        try {
            E copy = (E) newInstance(object.getClass());
            for (Field field : storedFields(object.getClass())) {
                field.set(copy, field.get(object));
            }
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes class name to list of (field name to value) for every stored object. */
    private static synchronized void save() {
        Map<String, List<HashMap<String, Object>>> data = new LinkedHashMap<>();
        try {
            for (Map.Entry<String, LinkedHashMap<Object, RealmObject>> entry : store.entrySet()) {
                List<HashMap<String, Object>> objects = new ArrayList<>();
                for (RealmObject object : entry.getValue().values()) {
                    HashMap<String, Object> values = new HashMap<>();
                    for (Field field : storedFields(object.getClass())) {
                        values.put(field.getName(), field.get(object));
                    }
                    objects.add(values);
                }
                data.put(entry.getKey(), objects);
            }
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
            try {
                out.writeObject(data);
            } finally {
                out.close();
            }
        } catch (IOException | IllegalAccessException e) {
            throw new IllegalStateException("Could not write " + file, e);
        }
    }

    /** Reads a file written by save; a missing file is an empty store. */
    @SuppressWarnings("unchecked")
    private static Map<String, LinkedHashMap<Object, RealmObject>> load(File from) {
        Map<String, LinkedHashMap<Object, RealmObject>> loaded = new HashMap<>();
        if (!from.exists()) {
            return loaded;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(from));
            Map<String, List<HashMap<String, Object>>> data;
            try {
                data = (Map<String, List<HashMap<String, Object>>>) in.readObject();
            } finally {
                in.close();
            }
            for (Map.Entry<String, List<HashMap<String, Object>>> entry : data.entrySet()) {
                Class<? extends RealmObject> clazz = Class.forName(entry.getKey(), true, Realm.class.getClassLoader())
                        .asSubclass(RealmObject.class);
                Field key = primaryKey(clazz);
                LinkedHashMap<Object, RealmObject> rows = new LinkedHashMap<>();
                for (HashMap<String, Object> values : entry.getValue()) {
                    RealmObject object = newInstance(clazz);
                    for (Field field : storedFields(clazz)) {
                        if (values.containsKey(field.getName())) {
                            field.set(object, values.get(field.getName()));
                        }
                    }
                    rows.put(key == null ? rows.size() : key.get(object), object);
                }
                loaded.put(entry.getKey(), rows);
            }
        } catch (IOException | ReflectiveOperationException e) {
            Log.e("Realm", "Could not read " + from, e);
        }
        return loaded;
    }
}
