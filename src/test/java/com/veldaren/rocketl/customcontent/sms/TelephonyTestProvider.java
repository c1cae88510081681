/*
 * Backs the tests' telephony and contacts queries with in-memory tables: register() installs a
 * single instance under the mms-sms, sms and com.android.contacts authorities. query() picks a
 * table from the URI's authority and path, keeps the rows that pass a small selection parser,
 * sorts and slices them by a "col ASC|DESC [LIMIT ...]" order string, and copies the projected
 * columns into a MatrixCursor. Tests add rows through thread, address, sms and contact, before a
 * screen opens or while it is running. Those methods and query are synchronized, so seeding from
 * the test thread and queries from loader threads do not interleave. Insert, update and delete all
 * throw UnsupportedOperationException.
 */
package com.veldaren.rocketl.customcontent.sms;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host's Telephony (content://mms-sms/..., content://sms) and Contacts providers for tests:
 * in-memory tables with the columns Android documents, answering the selections "col = ?",
 * "col != n" joined by AND and the sort orders "col ASC|DESC [LIMIT [offset,]count]".
 */
public class TelephonyTestProvider extends ContentProvider {

    /**
     * Each list gives the column order of its table's Object[] rows; indexOf turns a column name
     * into a slot in the row.
     */
    private static final List<String> THREADS = Arrays.asList("_id", "date", "message_count", "recipient_ids", "snippet", "read", "type");
    private static final List<String> ADDRESSES = Arrays.asList("_id", "address");
    private static final List<String> SMS = Arrays.asList("_id", "thread_id", "address", "date", "read", "type", "body");
    /** One row per phone number: PhoneLookup and CommonDataKinds.Phone read the same rows. */
    private static final List<String> PHONES = Arrays.asList("_id", "data_id", "display_name", "data1");
    /**
     * Matches a column, "=" or "!=", then either "?" or a bare word literal; for example "type !=
     * 3" compares against the text "3". A value with spaces or quotes does not match, and
     * matches() then throws.
     */
    private static final Pattern CLAUSE = Pattern.compile("(\\w+)\\s*(!=|=)\\s*(\\?|\\w+)");
    /**
     * For "date DESC LIMIT 15", group 3 is "15" and is read as the count. For "date DESC LIMIT
     * 15,15", groups 3 and 4 are read as offset 15 and count 15, the same order SQLite uses for
     * "LIMIT offset, count".
     */
    private static final Pattern ORDER = Pattern.compile("(\\w+)\\s+(ASC|DESC)(?:\\s+LIMIT\\s+(\\d+)(?:\\s*,\\s*(\\d+))?)?");

    private final List<Object[]> threads = new ArrayList<>();
    private final List<Object[]> addresses = new ArrayList<>();
    private final List<Object[]> sms = new ArrayList<>();
    private final List<Object[]> phones = new ArrayList<>();

    /** Creates the provider and registers it for the three authorities. */
    public static TelephonyTestProvider register() {
        // registerProviderInternal maps the other two authorities to this same instance, so all
        // three share these tables.
        TelephonyTestProvider provider = Robolectric.setupContentProvider(TelephonyTestProvider.class, "mms-sms");
        ShadowContentResolver.registerProviderInternal("sms", provider);
        ShadowContentResolver.registerProviderInternal("com.android.contacts", provider);
        return provider;
    }

    /** A thread whose snippet and date are those of its newest message. */
    public synchronized void thread(long id, String recipientIds, String snippet, long date) {
        // message_count, read and type are fixed at 1, 1 and 0, whatever sms rows the thread has.
        threads.add(new Object[]{id, date, 1, recipientIds, snippet, 1, 0});
    }

    public synchronized void address(long id, String address) {
        addresses.add(new Object[]{id, address});
    }

    /** type 1 is a received message, 2 a sent one. */
    public synchronized void sms(long id, long threadId, String address, String body, long date, int type) {
        // Every message is stored as read (1).
        sms.add(new Object[]{id, threadId, address, date, 1, type, body});
    }

    public synchronized void contact(long id, String name, String number) {
        // _id and data_id both take the given id.
        phones.add(new Object[]{id, id, name, number});
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> columns;
        List<Object[]> table;
        String path = uri.getPath() == null ? "" : uri.getPath();
        // The sms authority is checked before the path, so any path under it reads the sms table.
        if ("sms".equals(uri.getAuthority())) {
            columns = SMS;
            table = sms;
        } else if (path.startsWith("/canonical-addresses")) {
            columns = ADDRESSES;
            table = addresses;
        } else if (path.startsWith("/conversations")) {
            columns = THREADS;
            table = threads;
        } else {
            columns = PHONES;
            table = phones;
            // A phone_lookup URI replaces the caller's selection with an exact match on data1. For
            // example, .../phone_lookup/+15551230001 matches only a row whose number is exactly
            // that string, so a differently formatted number finds nothing.
            if (path.startsWith("/phone_lookup/")) {
                selection = "data1 = ?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
            }
        }
        List<Object[]> rows = new ArrayList<>();
        for (Object[] row : table) {
            if (matches(columns, row, selection, selectionArgs)) {
                rows.add(row);
            }
        }
        // Without an order string the parser accepts, the rows stay in insertion order and all of
        // them are returned.
        int offset = 0;
        int count = rows.size();
        Matcher order = sortOrder == null ? null : ORDER.matcher(sortOrder.trim());
        if (order != null && order.matches()) {
            final int col = columns.indexOf(order.group(1));
            final boolean desc = "DESC".equals(order.group(2));
            Collections.sort(rows, new Comparator<Object[]>() {
                @Override
                public int compare(Object[] a, Object[] b) {
                    // Numbers are compared as longs and everything else by its string form.
                    // Collections.sort is stable, so rows with equal keys keep their insertion
                    // order.
                    int c = a[col] instanceof Number
                            ? Long.compare(((Number) a[col]).longValue(), ((Number) b[col]).longValue())
                            : String.valueOf(a[col]).compareTo(String.valueOf(b[col]));
                    return desc ? -c : c;
                }
            });
            // With two LIMIT numbers, the first is the offset and the second the count; with only
            // one, it is the count.
            if (order.group(4) != null) {
                offset = Integer.parseInt(order.group(3));
                count = Integer.parseInt(order.group(4));
            } else if (order.group(3) != null) {
                count = Integer.parseInt(order.group(3));
            }
        }
        // A null projection returns every column in table order.
        String[] out = projection != null ? projection : columns.toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(out);
        // The loop stops at the end of the rows as well as at offset + count, so an offset past
        // the end gives an empty cursor. For example, offset 15 with count 15 over 19 rows returns
        // rows 15 to 18.
        for (int i = offset; i < rows.size() && i < offset + count; i++) {
            Object[] values = new Object[out.length];
            for (int j = 0; j < out.length; j++) {
                values[j] = rows.get(i)[columns.indexOf(out[j])];
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    /**
     * A null selection keeps every row. Otherwise the "?" arguments are used in order, one for
     * each "?" clause.
     */
    private static boolean matches(List<String> columns, Object[] row, String selection, String[] args) {
        if (selection == null) {
            return true;
        }
        int arg = 0;
        // The split is on " AND " exactly, so lowercase "and" or extra spaces leave a clause the
        // pattern rejects.
        for (String clause : selection.split(" AND ")) {
            Matcher m = CLAUSE.matcher(clause.trim());
            if (!m.matches()) {
                throw new IllegalArgumentException("selection not answered: " + selection);
            }
            String value = "?".equals(m.group(3)) ? args[arg++] : m.group(3);
            // Both sides are compared as strings, so a stored long 1 equals the argument "1", and
            // a null cell only equals the text "null".
            boolean equal = String.valueOf(row[columns.indexOf(m.group(1))]).equals(value);
            // The row is kept only when equality agrees with the operator: "=" needs the values to
            // be equal, and "!=" needs them to differ.
            if (equal != "=".equals(m.group(2))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
