/*
 * Plain holder of one message's fields with setters and getters and no checks; every field stays
 * null until set, apart from sentState.
 */
package com.veldaren.rocketl.customcontent.sms;

/**
 * One SMS of a thread, as read from the SMS provider or just handed to SmsManager. A message is in
 * its sent state unless set otherwise, as SMSThread is.
 */
public class SMSMessage {

    private String _id;
    private String _threadId;
    private String _address;
    private String _msg;
    private String _readState;
    /**
     * Boxed, so getTime returns null until setTime is called.
     */
    private Long _time;
    private String _folderName;
    private String _contactName;
    private String _contactPhotoUri;
    /**
     * Starts true, so a message counts as sent until setSentState(false) is called.
     */
    private boolean sentState = true;

    public void setId(String id) {
        _id = id;
    }

    public String getThreadId() {
        return _threadId;
    }

    public void setThreadId(String threadId) {
        _threadId = threadId;
    }

    public String getAddress() {
        return _address;
    }

    public void setAddress(String address) {
        _address = address;
    }

    public String getMsg() {
        return _msg;
    }

    public void setMsg(String msg) {
        _msg = msg;
    }

    public void setReadState(String readState) {
        _readState = readState;
    }

    public Long getTime() {
        return _time;
    }

    public void setTime(Long time) {
        _time = time;
    }

    public String getFolderName() {
        return _folderName;
    }

    public void setFolderName(String folderName) {
        _folderName = folderName;
    }

    public String getContactName() {
        return _contactName;
    }

    public void setContactName(String contactName) {
        _contactName = contactName;
    }

    public String getContactPhotoUri() {
        return _contactPhotoUri;
    }

    public void setContactPhotoUri(String contactPhotoUri) {
        _contactPhotoUri = contactPhotoUri;
    }

    public boolean isSentState() {
        return sentState;
    }

    public void setSentState(boolean sentState) {
        this.sentState = sentState;
    }
}
