package io.realm;

/**
 * Stand-in for Realm's RealmObject: the base of stored classes. A subclass needs a no-argument
 * constructor; its non-static, non-transient fields (strings, numbers, booleans, dates) are stored.
 */
public abstract class RealmObject {
}
