/*
 * Sends mail through the mail client on the running server and reads it back over IMAP on port
 * 3143. It also runs the "ping" command in a separate process to check that it mails once when the
 * web server goes down. Each test uses fresh addresses with a nanoTime suffix, so mailboxes start
 * empty. inbox polls until enough messages have arrived, and parts flattens a multipart message
 * into comparable strings. The ping test sets the WebServerWasUp preference and restores or
 * removes it afterwards.
 */
package edu.belsavel.apt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.prefs.Preferences;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMultipart;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The mail service through its client against the started server, and "servers ping"; the mail is
 * read back from the SMTP stand-in's IMAP side.
 */
public class MailTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ServerProcess.ensureServer();
    }

    /** An address no earlier run has used. */
    static String address(String iName) {
        // The name prefix keeps addresses made in the same test apart, and the time suffix keeps
        // them apart from earlier runs.
        return iName + "-" + System.nanoTime() + "@mail.example";
    }

    /** The messages in an address's mailbox, waiting up to 10 s for at least iAtLeast of them. */
    static List<Message> inbox(String iAddress, int iAtLeast) throws Exception {
        Store lStore = Session.getInstance(new Properties()).getStore("imap");
        lStore.connect("127.0.0.1", 3143, iAddress, "any");
        // Makes up to 21 reads, 500 ms apart, about 10 s in all. After the last read it returns
        // whatever is there, even fewer than iAtLeast, so the caller's size assertion reports the
        // shortfall.
        for (int i = 0; ; i++) {
            // The folder is reopened on each round so newly delivered mail is seen. The last one
            // opened stays open so the returned messages can still be read.
            Folder lFolder = lStore.getFolder("INBOX");
            lFolder.open(Folder.READ_ONLY);
            List<Message> lMessages = new ArrayList<>(Arrays.asList(lFolder.getMessages()));
            if (lMessages.size() >= iAtLeast || i == 20) {
                return lMessages;
            }
            lFolder.close(false);
            Thread.sleep(500);
        }
    }

    /** The text of a message (its line ends as sent) and the name, type and bytes of each attachment. */
    static List<String> parts(Message iMessage) throws Exception {
        List<String> lParts = new ArrayList<>();
        // Each message is expected to be multipart, even the one without attachments.
        MimeMultipart lMultipart = (MimeMultipart) iMessage.getContent();
        for (int i = 0; i < lMultipart.getCount(); i++) {
            Part lPart = lMultipart.getBodyPart(i);
            // An attachment becomes "name type body", with the content type cut at ";" and
            // lowercased. Other parts become their text with CRLF turned into LF and trailing
            // whitespace stripped.
            lParts.add(Part.ATTACHMENT.equals(lPart.getDisposition())
                    ? lPart.getFileName() + " " + lPart.getContentType().split(";")[0].toLowerCase() + " "
                            + new String(lPart.getInputStream().readAllBytes())
                    : ((String) lPart.getContent()).replace("\r\n", "\n").stripTrailing());
        }
        return lParts;
    }

    @Test
    public void sendMailInAllThreeFormsWithAttachments() throws Exception {
        String lTo = address("to");
        String lBcc = address("bcc");
        Properties lProps = new Properties();
        // Two TO addresses in one value, separated by a comma.
        lProps.setProperty(MailServer.TO, lTo + "," + address("to2"));
        lProps.setProperty(MailServer.CC, address("cc"));
        lProps.setProperty(MailServer.BCC, lBcc);
        lProps.setProperty(MailServer.FROM, "apt@mail.example");
        lProps.setProperty(MailServer.REPLYTO, "reply@mail.example");
        MailClient lMail = APTServers.mail(false);

        lMail.sendMail(lProps, "plain", "first");
        lMail.sendMail(lProps, "one", "second", "a.txt", "alpha".getBytes());
        // The middle attachment has no name. The parts expected below list only the two named
        // ones, so it does not arrive as a part of its own.
        lMail.sendMail(lProps, "many", "third", List.of(
                new MailServer.Attachment("b.csv", "text/csv", "beta".getBytes()),
                new MailServer.Attachment(null, "text/plain", "unnamed".getBytes()),
                new MailServer.Attachment("c.bin", "application/x-test", "gamma".getBytes())));

        List<Message> lMessages = inbox(lTo, 3);
        assertEquals(3, lMessages.size());
        assertEquals(List.of("first"), parts(lMessages.get(0)));
        // An attachment given only as a name and bytes arrives as application/octet-stream.
        assertEquals(List.of("second", "a.txt application/octet-stream alpha"), parts(lMessages.get(1)));
        assertEquals(List.of("third", "b.csv text/csv beta", "c.bin application/x-test gamma"), parts(lMessages.get(2)));
        Message lFirst = lMessages.get(0);
        assertEquals("plain", lFirst.getSubject());
        assertArrayEquals(new InternetAddress[]{new InternetAddress("apt@mail.example")}, lFirst.getFrom());
        assertArrayEquals(new InternetAddress[]{new InternetAddress("reply@mail.example")}, lFirst.getReplyTo());
        assertEquals(2, lFirst.getRecipients(Message.RecipientType.TO).length);
        assertEquals(1, lFirst.getRecipients(Message.RecipientType.CC).length);
        // BCC recipients are absent from the delivered headers, yet the BCC mailbox receives all
        // three messages.
        assertNull(lFirst.getRecipients(Message.RecipientType.BCC));
        assertEquals(3, inbox(lBcc, 3).size());
    }

    /** Runs "servers ping iAddress" with the web server at iUrl. */
    private static void ping(String iAddress, String iUrl) throws Exception {
        // Runs the command in its own JVM, passes the web server URL as a system property, and
        // requires exit code 0.
        assertEquals(0, ServerProcess.run("edu.belsavel.apt.ServerManagement", ServerProcess.PORT, "ping.log",
                "-Dapt.webserver.url=" + iUrl, "ping", iAddress));
    }

    @Test
    public void pingMailsOnceUntilTheWebServerIsUpAgain() throws Exception {
        // Nothing listens on loopback port 1, so a ping there finds the web server down.
        String lDown = "http://127.0.0.1:1/";
        String lUp = "http://127.0.0.1:" + ServerProcess.PORT + "/";
        String lAdmin = address("admin");
        Preferences lPrefs = Preferences.userRoot().node("edu/belsavel/apt/ServerMonitor");
        // sync first, so the saved value reflects what other processes have written.
        lPrefs.sync();
        String lWas = lPrefs.get("WebServerWasUp", null);
        try {
            // Starting from "was up" makes the first down ping a change of state that sends mail.
            // flush writes the value where the separate process can read it.
            lPrefs.putBoolean("WebServerWasUp", true);
            lPrefs.flush();
            ping(lAdmin, lDown);
            // A second down ping in a row sends nothing, since the stored state already records
            // the server as down.
            ping(lAdmin, lDown);
            List<Message> lMessages = inbox(lAdmin, 1);
            assertEquals(1, lMessages.size());
            assertEquals("APT Web Server Down", lMessages.get(0).getSubject());
            assertEquals(List.of("APT Web Server Down"), parts(lMessages.get(0)));
            // An up ping sends no mail but records the server as up, so the next down ping mails
            // again and the count becomes two.
            ping(lAdmin, lUp);
            assertEquals(1, inbox(lAdmin, 1).size());
            ping(lAdmin, lDown);
            assertEquals(2, inbox(lAdmin, 2).size());
        } finally {
            lPrefs.sync();
            // A missing value is removed rather than set, so the node ends as it was found.
            if (lWas == null) {
                lPrefs.remove("WebServerWasUp");
            } else {
                lPrefs.put("WebServerWasUp", lWas);
            }
            lPrefs.flush();
        }
    }
}
