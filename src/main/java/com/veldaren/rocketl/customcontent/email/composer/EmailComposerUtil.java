/*
 * Turns the composer's fields into a javax.mail MimeMessage and then into a Gmail API Message.
 * Both builders first call createHeaders for the sender, recipients and UTF-8 subject. createEmail
 * then adds a single text body; createEmailWithAttachment adds a multipart of the text followed by
 * one part per file. createMessageWithEmail serializes the finished mail and stores it in the
 * Message's raw field as URL-safe base64, the form Gmail's raw field takes.
 */
package com.veldaren.rocketl.customcontent.email.composer;

import com.google.api.client.util.Base64;
import com.google.api.services.gmail.model.Message;
import com.veldaren.rocketl.customcontent.email.Attachment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Builds the MIME mails the composer sends and wraps them as Gmail messages.
 */
public class EmailComposerUtil {

    /** A plain-text mail; cc and bcc may be null. */
    public static MimeMessage createEmail(String[] to, String[] cc, String[] bcc, String from, String subject,
                                         String bodyText) throws MessagingException {
        MimeMessage email = createHeaders(to, cc, bcc, from, subject);
        // Setting text with a charset makes the whole mail text/plain with charset utf-8, so
        // non-ASCII text survives.
        email.setText(bodyText, "utf-8");
        return email;
    }

    /** A mail of the text and one part per attachment, named by its original name. */
    public static MimeMessage createEmailWithAttachment(String[] to, String[] cc, String[] bcc, String from, String subject,
                                                       String bodyText, List<Attachment> attachments)
            throws MessagingException, IOException {
        MimeMessage email = createHeaders(to, cc, bcc, from, subject);
        // A MimeMultipart built with no subtype is multipart/mixed. The text goes in first, so
        // mail readers treat it as the body and list the files after it.
        MimeMultipart multipart = new MimeMultipart();
        MimeBodyPart textPart = new MimeBodyPart();
        textPart.setText(bodyText, "utf-8");
        multipart.addBodyPart(textPart);
        for (Attachment attachment : attachments) {
            MimeBodyPart filePart = new MimeBodyPart();
            // attachFile names the part after the file on disk. The next line replaces that name
            // with the attachment's original name, which is what the recipient sees.
            filePart.attachFile(attachment.getFile());
            filePart.setFileName(attachment.getOgName());
            multipart.addBodyPart(filePart);
        }
        email.setContent(multipart);
        return email;
    }

    /** The mail as a Gmail message whose raw field is the whole mail, base64url-encoded. */
    public static Message createMessageWithEmail(MimeMessage email) throws MessagingException, IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        email.writeTo(buffer);
        Message message = new Message();
        // Writes the whole mail, headers included, as URL-safe base64 on one line with no line
        // breaks, since the Gmail raw field expects base64url.
        message.setRaw(Base64.encodeBase64URLSafeString(buffer.toByteArray()));
        return message;
    }

    private static MimeMessage createHeaders(String[] to, String[] cc, String[] bcc, String from, String subject)
            throws MessagingException {
        // The session only serves to build the message; nothing here opens a transport.
        // getDefaultInstance hands back a process-wide session, so these empty properties matter
        // only on the first call.
        MimeMessage email = new MimeMessage(Session.getDefaultInstance(new Properties(), null));
        // new InternetAddress parses the address and throws AddressException, a
        // MessagingException, if the address is malformed.
        email.setFrom(new InternetAddress(from));
        addRecipients(email, javax.mail.Message.RecipientType.TO, to);
        addRecipients(email, javax.mail.Message.RecipientType.CC, cc);
        addRecipients(email, javax.mail.Message.RecipientType.BCC, bcc);
        email.setSubject(subject, "utf-8");
        return email;
    }

    private static void addRecipients(MimeMessage email, javax.mail.Message.RecipientType type, String[] addresses)
            throws MessagingException {
        // A null array, like an empty one, adds no recipients of that type. One malformed address
        // throws and aborts the whole build, so no partial mail is returned.
        if (addresses != null) {
            for (String address : addresses) {
                email.addRecipient(type, new InternetAddress(address));
            }
        }
    }
}
