/*
 * Owns the message list that ThreadAdapter displays and fills it one page at a time from SMSModel
 * for the activity's opened thread. It serves both as Paginate's callbacks and as the model's
 * receiver of fetched pages. loadFirstPage resets the model's offset and end flag, and the next
 * page delivered replaces the list instead of being appended.
 */
package com.veldaren.rocketl.customcontent.sms;

import com.paginate.Paginate;

import java.util.ArrayList;
import java.util.List;

public class SMSThreadController implements Paginate.Callbacks, SMSModel.MessageCallbacks {
    SMSThreadActivity smsThreadActivity;
    SMSModel smsModel;
    List<SMSMessage> messages = new ArrayList<>();
    boolean isLoading = false;
    boolean loadingFirstPage = false;

    public SMSThreadController(SMSThreadActivity smsThreadActivity) {
        this.smsThreadActivity = smsThreadActivity;
        smsModel = new SMSModel();
        smsModel.setMessageCallbacks(this);
    }

    public void loadFirstPage() {
        // The flag stays set until a page actually arrives. If no thread is open yet, the first
        // page fetched after one is opened still clears the list.
        smsModel.bottomReached = false;
        smsModel.currentOffset = 0L;
        loadingFirstPage = true;
        onLoadMore();
    }

    public SMSThread getThreadFromBody(String body, String address) {
        return smsModel.getThreadByMessage(smsThreadActivity, body, address);
    }


    @Override
    public void onLoadMore() {
        // There is nothing to fetch without an opened thread, so both loadFirstPage and Paginate
        // do nothing in new-conversation mode.
        if (smsThreadActivity.opened != null) {
            smsModel.getThreadNextPage(smsThreadActivity.opened.getId());
        }
    }

    @Override
    public boolean isLoading() {
        return isLoading;
    }

    @Override
    public boolean hasLoadedAllItems() {
        return smsModel.isBottomReached();
    }

    @Override
    public void onMessageLoaded(List<SMSMessage> fetched) {
        if (loadingFirstPage) {
            loadingFirstPage = false;
            messages.clear();
        }

        messages.addAll(fetched);
        // A full refresh is used because a first page replaces the list, while later pages append
        // to it.
        smsThreadActivity.adapter.notifyDataSetChanged();
    }
}
