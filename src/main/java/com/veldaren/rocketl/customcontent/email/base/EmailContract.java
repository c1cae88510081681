/*
 * Declares the contracts for reading a single email: a presenter attached to a view fetches mail
 * by id and changes its read state through the data layer's observables, then reports each outcome
 * back through the view's success and error callbacks, while the view supplies the Google account
 * credential.
 */
package com.veldaren.rocketl.customcontent.email.base;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.veldaren.rocketl.customcontent.email.Mail;

import io.reactivex.Observable;

public interface EmailContract {
    interface EmailData {
        Observable<Mail> getMail(String id);

        Observable<Mail> setMailStatus(Mail mail, boolean read);

        Observable<String> getRawMailBody(GoogleAccountCredential credential, String id);
    }

    interface EmailDetailPresenter {

        void attachView(EmailDetailView view);

        void detachView(EmailDetailView view);

        void fetchMail(String id);

        Mail getMail();

        void setEmailReadStatus(Mail email, boolean read);
    }

    interface EmailDetailView {
        void onFetchMailSuccess(Mail mail);

        void onFetchMailError(Throwable error);

        void onChangeMailStatusSuccess(Mail mail, boolean read);

        void onChangeMailStatusError(Throwable error);

        GoogleAccountCredential getCredentials();
    }
}
