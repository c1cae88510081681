/*
 * Realm-backed email cache. Each method opens the default Realm, does its work and closes it, so
 * no Realm instance outlives a call. Writes copy every field of a Mail into a new RealmMail and
 * upsert it. Reads hand back detached copies or plain values, so callers never hold managed
 * objects.
 */
package com.veldaren.rocketl.customcontent.email;

import android.content.Context;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

public class EmailDataLocalImpl implements EmailDataLocal {

    public EmailDataLocalImpl(Context context) {
    }

    /**
     * The row is always marked fetched. insertOrUpdate replaces any row that has the same primary
     * key as a whole, so fields are overwritten rather than merged. Closing after
     * executeTransaction is safe because that call commits synchronously.
     */
    public void saveEmail(final Mail mail) {
        final Realm myRealm = Realm.getDefaultInstance();
        myRealm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmMail newItem = new RealmMail();
                newItem.setId(mail.id);
                newItem.setFrom(mail.from);
                newItem.setTo(mail.to);
                newItem.setSubject(mail.subject);
                newItem.setTimestamp(mail.timestamp);
                newItem.setSnippet(mail.snippet);
                newItem.setAccount(mail.accountId);
                newItem.setLabel(mail.label);
                newItem.setFetched(true);
                newItem.setRead(mail.read);
                newItem.setHistoryId(mail.historyId);
                newItem.setThreadId(mail.threadId);
                newItem.setHeaderMessageId(mail.headerMessageID);
                newItem.setHeaderReplyTo(mail.headerReplyTo);
                newItem.setHeaderInReplyTo(mail.headerInReplyTo);

                realm.insertOrUpdate(newItem);
            }
        });
        myRealm.close();
    }

    /**
     * Performs the same full upsert as saveEmail, including fetched = true.
     */
    @Override
    public void editEmail(final Mail mail) {
        final Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmMail newItem = new RealmMail();
                newItem.setId(mail.id);
                newItem.setFrom(mail.from);
                newItem.setTo(mail.to);
                newItem.setSubject(mail.subject);
                newItem.setTimestamp(mail.timestamp);
                newItem.setSnippet(mail.snippet);
                newItem.setAccount(mail.accountId);
                newItem.setLabel(mail.label);
                newItem.setFetched(true);
                newItem.setRead(mail.read);
                newItem.setHistoryId(mail.historyId);
                newItem.setThreadId(mail.threadId);
                newItem.setHeaderMessageId(mail.headerMessageID);
                newItem.setHeaderReplyTo(mail.headerReplyTo);
                newItem.setHeaderInReplyTo(mail.headerInReplyTo);

                realm.insertOrUpdate(newItem);
            }
        });
        realm.close();
    }

    /**
     * Mutates the caller's Mail before saving, so the caller sees the new flag too, and every
     * other field of the mail is rewritten as well.
     */
    @Override
    public void markEmailRead(Mail mail, boolean status) {
        mail.read = status;
        saveEmail(mail);
    }

    /**
     * copyFromRealm detaches the result so it stays readable after realm.close(). Returns null
     * when no row matches. If several rows match, the first one in query order is used.
     */
    @Override
    public RealmMail getEmail(String id) {
        RealmMail item = null;
        Realm realm = Realm.getDefaultInstance();
        RealmResults<RealmMail> results = realm.where(RealmMail.class).equalTo("id", id).findAll();

        if (results.size() > 0) {
            item = realm.copyFromRealm(results.first());
        }

        realm.close();
        return item;
    }

    /**
     * Finds the highest positive historyId stored for the account. For example, rows with 0, 120
     * and 95 give 120, and an account with no positive ids gives null. The value is read before
     * close because managed results become invalid once the Realm is closed.
     */
    @Override
    public Long getLastHistoryId(String account) {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<RealmMail> results = realm.where(RealmMail.class)
                .equalTo("account", account)
                .greaterThan("historyId", 0)
                .findAllSorted("historyId", Sort.DESCENDING);
        Long historyId = null;
        if (!results.isEmpty()) {
            historyId = results.first().getHistoryId();
        }

        realm.close();

        return historyId;
    }
}
