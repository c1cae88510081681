package com.veldaren.rocketl.customcontent.email.base;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.veldaren.rocketl.customcontent.email.Mail;

import io.reactivex.Observable;

import java.util.List;

/**
 * Contract between the inbox page, its presenter and the Gmail data source. An offset of zero is
 * a fresh load that replaces the earlier pages.
 */
public interface InboxContract {

    interface InboxData {
        Observable<List<String>> getLabels(GoogleAccountCredential credential);

        /** One page of the inbox, newest first; the first page when offset is 0. */
        Observable<List<Mail>> getMails(GoogleAccountCredential credential, int offset);

        boolean isInboxEndReached();
    }

    interface InboxPresenter {
        void attachView(InboxView view);

        void detachView(InboxView view);

        void fetchLabels();

        void fetchMails(int offset);

        List<Mail> getMails();

        boolean isLoadingMails();

        boolean isInboxEndReached();
    }

    interface InboxView {
        void onFetchMailsSuccess(List<Mail> mails, int offset);

        void onFetchMailsError(Throwable error);

        GoogleAccountCredential getCredentials();
    }
}
