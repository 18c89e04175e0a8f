package edu.belsavel.apt;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Properties;

/**
 * The MailServer is used to access the Mail Sender. Letters take a Properties
 * to represent the { FROM, TO, CC, BCC, ReplyTo, ...} parameters.
 *
 */
public interface MailServer extends Server {

    // Properties for the To, CC, BCC, From and ReplyTo fields, which
    // should accept multiple email addresses.
    public static final String TO = "TO";
    public static final String CC = "CC";
    public static final String BCC = "BCC";
    public static final String FROM = "FROM";
    /**
     * Keys for the Properties given to sendMail. MailServerImpl splits the address fields on
     * commas, while FROM is read as one address.
     */
    public static final String REPLYTO = "ReplyTo";

    void sendMail(Properties props, String title, String emailBody);

    // allowed single attachment in form of name + bytes - deprecated in favor of multiple attachments
    @Deprecated
    void sendMail(Properties props, String title, String emailBody, String attachName, byte[] attachBytes);

    // allowed multiple attachments with name, mime type and contents
    void sendMail(Properties props, String title, String emailBody, Collection<Attachment> attachments);

    // A mail attachment: its name, mime type and contents.
    class Attachment implements Serializable {
        /**
         * Attachments are passed between client and server as serialized objects, so field changes
         * must stay compatible with this serialVersionUID.
         */
        private static final long serialVersionUID = 1L;
        private String name;
        private String mimeType;
        private byte[] contents;

        public Attachment(String iName, String iMimeType, byte[] iContents) {
            name = iName;
            mimeType = iMimeType;
            contents = iContents;
        }

        /**
         * Reads the whole file into memory, sized from File.length cast to int.
         */
        public Attachment(File iFile, String iMimeType) throws IOException {
            name = iFile.getName();
            mimeType = iMimeType;
            contents = new byte[(int) iFile.length()];
            try (BufferedInputStream lInput = new BufferedInputStream(new FileInputStream(iFile))) {
                lInput.read(contents, 0, contents.length);
            }
        }

        /**
         * Package-private getters, so only code in edu.belsavel.apt reads the fields.
         */
        String getName() {
            return name;
        }

        String getMimeType() {
            return mimeType;
        }

        byte[] getContents() {
            return contents;
        }
    }
}
