package com.veldaren.rocketl.customcontent.email;

/**
 * The local mail store: mails fetched by the inbox and the poller, read by the detail screen, the
 * composer's reply and the poller's history id.
 */
public interface EmailDataLocal {

    void saveEmail(Mail mail);

    void editEmail(Mail mail);

    void markEmailRead(Mail mail, boolean status);

    RealmMail getEmail(String id);

    /** The highest stored history id of the account, or null when it has none. */
    Long getLastHistoryId(String account);
}
