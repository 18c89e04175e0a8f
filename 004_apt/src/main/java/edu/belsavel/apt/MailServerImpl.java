/*
 * Builds MIME mail from a Properties of addresses plus a title, body and attachments, and sends it
 * over SMTP from one lazily created instance. All three sendMail forms end in the Collection form,
 * which fills the message and calls sendEmail. A MessagingException there queues the message in a
 * shared list that a single background thread, started when the class loads, retries until it
 * sends or runs out of retries.
 */
package edu.belsavel.apt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * A MailServerImpl sends mail for APT and retries messages that failed to send.
 *
 */
public class MailServerImpl extends AptServlet implements MailServer {

    /**
     * Minutes between retry passes, used as both the initial delay and the fixed delay of the
     * schedule.
     */
    private static final int sRETRY_INTERVAL = 6;
    private static final int sMAX_RETRIES = 100;
    /**
     * Host and port come from system properties, falling back to these defaults when unset.
     */
    private static final String SMTPSERVER = System.getProperty("apt.mail.smtp.host", "mailhost.example");
    private static final String SMTPPORT = System.getProperty("apt.mail.smtp.port", "25");

    private static final Logger logger = Logger.getLogger(MailServer.class.getName());
    /**
     * Shared by sendMail threads and the retry thread, hence the synchronized wrapper.
     */
    private static final List<RetryMessage> fRetryMessages = Collections.synchronizedList(new ArrayList<>());
    private static final ScheduledExecutorService sRetryExecutor = Executors.newSingleThreadScheduledExecutor();

    static {
        final Runnable lRetryPass = () -> {
            // Iterates a copy so entries can be removed from the shared list mid-loop and new
            // failures can be added meanwhile.
            for (RetryMessage message : new ArrayList<>(fRetryMessages)) {
                if (message.getNumberOfRetries() < sMAX_RETRIES) {
                    try {
                        // A success removes the message; a failure leaves it queued with its
                        // counter raised. Example: after 100 failed retries the counter is 100, so
                        // the next pass logs it and drops it, roughly ten hours of six-minute
                        // passes.
                        message.retry();
                        fRetryMessages.remove(message);
                    } catch (MessagingException ex) {
                        logger.log(Level.SEVERE, "Mail Error", ex);
                    }
                } else {
                    logger.log(Level.SEVERE, "Was not able to send message {0}", message);

                    fRetryMessages.remove(message);
                }
            }
        };
        // The first pass runs six minutes after class load, and each later pass starts six minutes
        // after the previous one ends.
        sRetryExecutor.scheduleWithFixedDelay(lRetryPass, sRETRY_INTERVAL, sRETRY_INTERVAL, TimeUnit.MINUTES);
    }
    private static MailServerImpl sINSTANCE = null;

    //
    // A singleton implementation to guarantee only one MailServerImpl is initialized.
    //
    private MailServerImpl() {
        logger.info("Starting Mail Server");
    }

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized MailServerImpl getInstance() {

        if (sINSTANCE == null) {

            sINSTANCE = new MailServerImpl();
        }
        return sINSTANCE;
    }

    // Send mail when no attachments
    public void sendMail(Properties props, String title, String emailBody) {

        // Delegates with an empty attachment list, so the message still goes out as a one-part
        // multipart.
        sendMail(props, title, emailBody, Collections.EMPTY_LIST);
    }

    // allowed single attachment in form of name + bytes - deprecated in favor of multiple attachment struct
    @Deprecated
    public void sendMail(Properties props, String title, String emailBody, String attachName, byte[] attachBytes) {

        // Wraps the bytes as a single generic binary attachment.
        sendMail(props, title, emailBody, List.of(new Attachment(attachName, "application/octet-stream", attachBytes)));
    }

    // allowed multiple attachment files
    public void sendMail(Properties props, String title, String emailBody, Collection<Attachment> attachments) {

        Session session = null;
        MimeMessage message = null;
        try{

            logger.log(Level.INFO, "Send Mail Request: {0}", props);

            // Writes into the caller's Properties before the Session is made from them.
            props.put("mail.smtp.host", SMTPSERVER); // overrides any passed smtp host
            props.put("mail.smtp.port", SMTPPORT);
            session = Session.getDefaultInstance(props);

            message = new MimeMessage(session);
            message.setFrom(new InternetAddress(props.getProperty(FROM)));
            message.setSubject(title);

            // Each address field is a comma-separated list; empty pieces, such as those from
            // "a,,b" or an unset field, are skipped.
            String[] toRecipients = props.getProperty(TO, "").split(",");
            for (String to : toRecipients) {
                if (!to.isEmpty()) {
                    message.addRecipient(Message.RecipientType.TO, new InternetAddress(to));
                }
            }

            String[] ccRecipients = props.getProperty(CC, "").split(",");
            for (String cc : ccRecipients) {
                if (!cc.isEmpty()) {
                    message.addRecipient(Message.RecipientType.CC, new InternetAddress(cc));
                }
            }

            String[] bccRecipients = props.getProperty(BCC, "").split(",");
            for (String bcc : bccRecipients) {
                if (!bcc.isEmpty()) {
                    message.addRecipient(Message.RecipientType.BCC, new InternetAddress(bcc));
                }
            }

            ArrayList<InternetAddress> replyToList = new ArrayList<>();
            String[] replyToRecipients = props.getProperty(REPLYTO, "").split(",");
            for (String replyTo : replyToRecipients) {
                if (!replyTo.isEmpty()) {
                    replyToList.add(new InternetAddress(replyTo));
                }
            }
            // Reply-To is only set when at least one address was given.
            if (!replyToList.isEmpty()) {
                message.setReplyTo(replyToList.toArray(new InternetAddress[]{}));
            }

            // create the message
            MimeMultipart messageMultipart = new MimeMultipart();
            MimeBodyPart messageBody = new MimeBodyPart();
            messageBody.setText(emailBody);
            messageMultipart.addBodyPart(messageBody);

            // add attachments
            for (Attachment attach: attachments) {
                // Attachments lacking a name or contents are skipped, and one that fails to attach
                // is logged while the rest of the message is still sent.
                if (attach.getName() != null && attach.getContents() != null) {
                    try {
                        MimeBodyPart attachment = new MimeBodyPart();
                        attachment.setFileName(attach.getName());
                        attachment.setDataHandler(new DataHandler(new ByteArrayDataSource(attach.getContents(), attach.getMimeType())));
                        messageMultipart.addBodyPart(attachment);
                    } catch (MessagingException ex) {
                        logger.log(Level.SEVERE, "Error adding mail attachment", ex);
                    }
                }
            }

            message.setContent(messageMultipart);

            sendEmail(message, session);
        } catch (MessagingException ex) {

            logger.log(Level.SEVERE, "Error sending mail", ex);
            // Any MessagingException from building or sending lands here, and the message is
            // queued for the retry thread with its session.
            fRetryMessages.add(new RetryMessage(message, session));
        }
    }

    private void sendEmail(Message message, Session session) throws MessagingException {

        // Updates the headers from the current content before the transport sends it.
        message.saveChanges();
        try (Transport transport = session.getTransport("smtp")) {
            transport.connect();
            // Sends to every TO, CC and BCC recipient; try-with-resources closes the transport
            // even when sending fails.
            transport.sendMessage(message, message.getAllRecipients());
        }
    }

    public String asString() {
        return "Mail Server: " + SMTPSERVER;
    }

    /**
     * Pairs a queued message with the session it was built in and counts how often it was retried.
     */
    private class RetryMessage {

        private final Message message;
        private final Session session;
        private int retryCounter = 0;

        private RetryMessage(Message iMessage, Session iSession) {

            message = iMessage;
            session = iSession;
        }

        private void retry() throws MessagingException {

            // Counts the attempt before sending, so a failing send still counts toward the limit.
            retryCounter++;
            logger.log(Level.INFO, "Retry number: {0}", retryCounter);
            sendEmail(message, session);
        }

        private int getNumberOfRetries() {
            return retryCounter;
        }

        public String toString() {
            return message.toString();
        }
    }
}
