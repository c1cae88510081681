/*
 * Interfaces that tie the composer together. The view supplies the recipients, subject, body,
 * attachments and Google credential. The presenter reads those through sendMail and
 * fetchReferencedMail, then answers through the view's success and error callbacks. The data layer
 * extends EmailData with sendMessage, which turns a MIME mail into the Gmail Message it emits.
 */
package com.veldaren.rocketl.customcontent.email.base;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.gmail.model.Message;
import com.veldaren.rocketl.customcontent.email.Attachment;
import com.veldaren.rocketl.customcontent.email.Mail;
import com.veldaren.rocketl.customcontent.email.composer.contacts.Recipient;

import io.reactivex.Observable;

import java.util.List;

import javax.mail.internet.MimeMessage;

/**
 * Contract between the composer screen, its presenter and the data layer that sends the mail.
 */
public interface ComposerContract {

    interface ComposerData extends EmailContract.EmailData {
        /**
         * Sends the MIME mail with the given account's credential and emits the resulting Gmail
         * Message.
         */
        Observable<Message> sendMessage(GoogleAccountCredential credential, MimeMessage mimeMessage);
    }

    interface ComposerPresenter {
        void attachView(ComposerView view);

        void detachView();

        void sendMail();

        /**
         * Loads the mail with this id and reports it through onFetchReferencedMailSuccess or
         * onFetchReferencedMailError.
         */
        void fetchReferencedMail(String mailId);
    }

    interface ComposerView {
        List<Recipient> getToRecipients();

        List<Recipient> getCcRecipients();

        List<Recipient> getBccRecipients();

        String getSubject();

        String getBody();

        List<Attachment> getAttachments();

        GoogleAccountCredential getCredentials();

        void onSendMailSuccess(Message message);

        void onSendMailError(Throwable t);

        void onFetchReferencedMailSuccess(Mail mail);

        void onFetchReferencedMailError(Throwable t);
    }
}
