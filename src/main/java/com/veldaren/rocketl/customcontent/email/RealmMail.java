/*
 * A Realm-stored record of one mail, with the Gmail message id as its primary key, so each stored
 * id appears only once. Callers fill it through the setters, and toMail copies it back into a
 * plain Mail object. Only historyId and read have getters here, so most fields are reached through
 * toMail.
 */
package com.veldaren.rocketl.customcontent.email;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A stored {@link Mail}, keyed by its Gmail id.
 */
public class RealmMail extends RealmObject {

    /**
     * Realm's primary key, unique across stored mails. It holds the Gmail id, which toMail passes
     * on as Mail.id.
     */
    @PrimaryKey
    private String id;
    private String threadId;
    private String headerMessageId;
    private String headerReplyTo;
    private String headerInReplyTo;
    private String from;
    private String to;
    private String subject;
    private String snippet;
    private String account;
    private String label;
    private long timestamp;
    /**
     * The Gmail history id of this mail. It is the one field besides read that callers can read
     * without converting to a Mail.
     */
    private long historyId;
    /**
     * This flag is written through setFetched, but toMail does not copy it.
     */
    private boolean fetched;
    private boolean read;

    public void setId(String id) {
        this.id = id;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public void setHeaderMessageId(String headerMessageId) {
        this.headerMessageId = headerMessageId;
    }

    public void setHeaderReplyTo(String headerReplyTo) {
        this.headerReplyTo = headerReplyTo;
    }

    public void setHeaderInReplyTo(String headerInReplyTo) {
        this.headerInReplyTo = headerInReplyTo;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getHistoryId() {
        return historyId;
    }

    public void setHistoryId(long historyId) {
        this.historyId = historyId;
    }

    public void setFetched(boolean fetched) {
        this.fetched = fetched;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    /**
     * Builds a new Mail field by field. Two fields change names on the way: account becomes
     * accountId and headerMessageId becomes headerMessageID. The fetched flag has no counterpart
     * in Mail, so it is dropped.
     */
    public Mail toMail() {
        Mail mail = new Mail();
        mail.id = id;
        mail.threadId = threadId;
        mail.headerMessageID = headerMessageId;
        mail.headerReplyTo = headerReplyTo;
        mail.headerInReplyTo = headerInReplyTo;
        mail.from = from;
        mail.to = to;
        mail.subject = subject;
        mail.snippet = snippet;
        mail.accountId = account;
        mail.label = label;
        mail.timestamp = timestamp;
        mail.historyId = historyId;
        mail.read = read;
        return mail;
    }
}
