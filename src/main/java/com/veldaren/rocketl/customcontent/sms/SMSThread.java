/*
 * Holds one conversation's summary for display and carries it between components as a Parcelable.
 * writeToParcel and the Parcel constructor must keep the same field order. sentState is not
 * written, so it returns to true after a round trip.
 */
package com.veldaren.rocketl.customcontent.sms;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class  SMSThread implements Parcelable {

    private String _id;
    private String _address;
    private String _snippet;
    private String _readState; //"0" for not read, "1" for read.
    /**
     * writeToParcel passes this to writeLong, which unboxes it, so it must be set before
     * parceling.
     */
    private Long _time;
    private String _folderName;
    private String _contactName;
    /**
     * Starts as an empty string, but reading from a parcel turns an empty value into null.
     */
    private String _contactPhotoUri = "";
    private boolean sentState = true;





    public SMSThread(){

    }

    protected SMSThread(Parcel in) {
        _id = in.readString();
        _address = in.readString();
        _snippet = in.readString();
        _readState = in.readString();
        _time = in.readLong();
        _folderName = in.readString();
        _contactName = in.readString();
        final String parcelUri = in.readString();
        // Undoes the null-to-empty mapping of writeToParcel, so both null and an empty URI come
        // back as null.
        _contactPhotoUri = TextUtils.isEmpty(parcelUri) ? null : parcelUri;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_id);
        dest.writeString(_address);
        dest.writeString(_snippet);
        dest.writeString(_readState);
        dest.writeLong(_time);
        dest.writeString(_folderName);
        dest.writeString(_contactName);
        //All code should deal with uri as an empty string, not as a null
        final String uri = _contactPhotoUri != null ? _contactPhotoUri : "";
        dest.writeString(uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by the Parcelable contract to rebuild single threads and arrays of them.
     */
    public static final Creator<SMSThread> CREATOR = new Creator<SMSThread>() {
        @Override
        public SMSThread createFromParcel(Parcel in) {
            return new SMSThread(in);
        }

        @Override
        public SMSThread[] newArray(int size) {
            return new SMSThread[size];
        }
    };

    public String getId() {
        return _id;
    }

    public String getAddress() {
        return _address;
    }

    /**
     * Returns the snippet, which getThreadByMessage fills from the threads provider's snippet
     * column.
     */
    public String getMsg() {
        return _snippet;
    }

    public Long getTime() {
        return _time;
    }

    public void setId(String id){
        _id = id;
    }

    public void setAddress(String address) {
        _address = address;
    }

    public void setMsg(String msg) {
        _snippet = msg;
    }

    public void setReadState(String ReadState) {
        _readState = ReadState;
    }

    public void setTime(Long time) {
        _time = time;
    }

    public void setFolderName(String FolderName) {
        _folderName = FolderName;
    }

    public void setContactName(String _contactName) {
        this._contactName = _contactName;
    }

    public String getContactName() {
        return _contactName;
    }

    public void setContactPhotoUri(String _contactPhotoUri) {
        this._contactPhotoUri = _contactPhotoUri;
    }

    public String getContactPhotoUri() {
        return _contactPhotoUri;
    }

}
