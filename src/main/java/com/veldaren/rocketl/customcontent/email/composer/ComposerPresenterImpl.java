/*
 * Coordinates the email composer screen: an attached view supplies recipients, subject, body,
 * attachments and credential, which sendMail turns into a MimeMessage and passes to the data
 * layer's send observable. When fetchReferencedMail has delivered a mail first, the outgoing
 * message carries reply headers pointing at it. Both network calls subscribe on the io scheduler
 * and deliver to the main thread, and their disposables are collected so detachView can cancel
 * them. attachView must run before any other call because every path reads mView.
 */
package com.veldaren.rocketl.customcontent.email.composer;

import com.google.api.services.gmail.model.Message;
import com.veldaren.rocketl.customcontent.email.Attachment;
import com.veldaren.rocketl.customcontent.email.Mail;
import com.veldaren.rocketl.customcontent.email.base.ComposerContract;
import com.veldaren.rocketl.customcontent.email.composer.contacts.Recipient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

public class ComposerPresenterImpl implements ComposerContract.ComposerPresenter {
    private ComposerContract.ComposerData composerData;
    /**
     * Null until attachView and again after detachView.
     */
    private ComposerContract.ComposerView mView;
    /**
     * Holds every subscription made by this presenter; entries are disposed on detach but never
     * removed from the list.
     */
    private List<Disposable> disposableList = new ArrayList<>();
    /**
     * Set only by a successful fetchReferencedMail; its presence switches sendMail to adding reply
     * headers.
     */
    private Mail mReferencedMail;

    public ComposerPresenterImpl(ComposerContract.ComposerData composerData) {this.composerData = composerData;}

    @Override
    public void attachView(ComposerContract.ComposerView view) {
        this.mView = view;
    }

    @Override
    public void detachView() {
        this.mView = null;
        dispose();
    }

    @Override
    public void sendMail() {
        // Building the message runs synchronously on the caller's thread; only the send itself
        // moves to the io scheduler.
        createMimeMessage();
    }

    @Override
    public void fetchReferencedMail(String mailId) {
        Disposable disposable = composerData.getMail(mailId)
                                            .subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(new Consumer<Mail>() {
                                                @Override
                                                public void accept(Mail mail) throws Exception {
                                                    // Stored before the view is told, so a send
                                                    // triggered from the success callback already sees
                                                    // the referenced mail.
                                                    mReferencedMail = mail;
                                                    mView.onFetchReferencedMailSuccess(mail);
                                                }
                                            }, new Consumer<Throwable>() {
                                                @Override
                                                public void accept(Throwable throwable) throws Exception {
                                                    mView.onFetchReferencedMailError(throwable);
                                                }
                                            }, new Action() {
                                                @Override
                                                public void run() throws Exception {

                                                }
                                            });
        disposableList.add(disposable);
    }

    private void createMimeMessage() {
        //Retrieve data from view
        List<Recipient> toRecipientList = mView.getToRecipients();
        // The To array always matches the list size, so an empty To list yields a zero-length
        // array rather than null.
        String[] to = new String[toRecipientList.size()];
        // Cc and Bcc stay null unless their lists hold at least one recipient; for example two Cc
        // recipients give a two-element array, while an empty or null list leaves cc null.
        String[] cc = null;
        String[] bcc = null;
        for (int i = 0; i < toRecipientList.size(); i++) {
            Recipient r = toRecipientList.get(i);
            to[i] = r.getValue();
        }

        List<Recipient> ccRecipientList = mView.getCcRecipients();
        if (null != ccRecipientList && !ccRecipientList.isEmpty()) {
            cc = new String[ccRecipientList.size()];
            for (int i = 0; i < ccRecipientList.size(); i++) {
                Recipient r = ccRecipientList.get(i);
                cc[i] = r.getValue();
            }
        }

        List<Recipient> bccRecipientList = mView.getBccRecipients();
        if (null != bccRecipientList && !bccRecipientList.isEmpty()) {
            bcc = new String[bccRecipientList.size()];
            for (int i = 0; i < bccRecipientList.size(); i++) {
                Recipient r = bccRecipientList.get(i);
                bcc[i] = r.getValue();
            }
        }

        String subject = mView.getSubject();
        String bodyText = mView.getBody();

        try {
            String userId = mView.getCredentials().getSelectedAccountName();
            List<Attachment> attachments = mView.getAttachments();
            MimeMessage mimeMessage;
            // Without attachments a plain message is built; otherwise the attachment variant
            // receives the same fields plus the list.
            if (attachments.isEmpty()) {
                mimeMessage = EmailComposerUtil.createEmail(to, cc, bcc, userId, subject, bodyText);
            } else {
                mimeMessage = EmailComposerUtil.createEmailWithAttachment(to, cc, bcc, userId, subject, bodyText, attachments);
            }

            if (mReferencedMail != null) {
                // Reply-To uses the signed-in account name in angle brackets, and In-Reply-To and
                // References both carry the referenced mail's Message-ID so mail clients can
                // thread the reply.
                mimeMessage.addHeader("Reply-To", "<" + userId + ">");
                mimeMessage.addHeader("In-Reply-To", mReferencedMail.headerMessageID);
                mimeMessage.addHeader("References", mReferencedMail.headerMessageID);
            }

            sendMessageInternal(mimeMessage);

        } catch (MessagingException | IOException e) {
            e.printStackTrace();
            mView.onSendMailError(e);
        }
    }

    private void sendMessageInternal(MimeMessage mimeMessage) {
        Disposable disposable = composerData.sendMessage(mView.getCredentials(), mimeMessage).subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Message>() {
                    @Override
                    public void accept(Message message) throws Exception {
                        mView.onSendMailSuccess(message);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        mView.onSendMailError(throwable);
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {

                    }
                });
        disposableList.add(disposable);
    }

    private void dispose() {
        // Walks the list from the end, skipping null or already disposed entries, so a second call
        // disposes nothing new.
        for (int i = disposableList.size() - 1; i >= 0; i--) {
            Disposable disposable = disposableList.get(i);
            if (disposable != null && !disposable.isDisposed()) {
                disposable.dispose();
            }
        }
    }
}
