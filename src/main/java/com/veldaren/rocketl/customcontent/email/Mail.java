package com.veldaren.rocketl.customcontent.email;

/**
 * One mail as the inbox, the detail screen, the composer and the poller use it. Stored locally as
 * a {@link RealmMail}.
 */
public class Mail {

    public String id;
    public String threadId;
    public String headerMessageID;
    public String headerReplyTo;
    public String headerInReplyTo;
    public String to;
    public String from;
    public String subject;
    public String snippet;
    public String accountId;
    public String label;
    public long timestamp;
    public long historyId;
    public boolean read;
}
