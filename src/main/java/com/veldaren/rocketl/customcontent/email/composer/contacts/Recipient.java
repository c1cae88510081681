package com.veldaren.rocketl.customcontent.email.composer.contacts;

/**
 * One recipient of a mail or an SMS: an e-mail address or a phone number.
 */
public class Recipient {

    private final String value;

    public Recipient(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** Shown in the suggestion list and written into the field when picked. */
    @Override
    public String toString() {
        return value;
    }
}
