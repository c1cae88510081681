package com.veldaren.rocketl.customcontent.sms;

/**
 * The contact a phone number belongs to: display name and photo URI, each null when unknown.
 */
public class SMSContact {

    private String name;
    private String photoUri;

    public SMSContact(String name, String photoUri) {
        this.name = name;
        this.photoUri = photoUri;
    }

    public String getName() {
        return name;
    }

    public String getPhotoUri() {
        return photoUri;
    }
}
