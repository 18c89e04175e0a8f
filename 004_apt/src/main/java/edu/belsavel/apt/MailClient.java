package edu.belsavel.apt;

import java.util.Collection;
import java.util.Properties;

/**
 * Client for sending mail through the mail server.
 *
 */
public class MailClient extends AptClient<MailServerImpl> {

    public MailClient() {
        super("Mail", Integer.getInteger("apt.mail.timeout"), false);
    }

    @Override
    protected MailServerImpl getServer() {
        return (getAPTServer().getMailServer());
    }

    // Send mail when no attachments
    public void sendMail(Properties props, String title, String emailBody) {

	// The Class array must match a MailServer.sendMail signature, since the parameter types are
	// what tell the three overloads apart.
	APTRequest lRequest = new APTRequest("sendMail",
		new Object[]{props, title, emailBody}, new Class[]{Properties.class, String.class, String.class});
	sendRequest(lRequest);
    }

    // Send a single attachment as bytes - deprecated, replaced by method for multiple attachments
    @Deprecated
    public void sendMail(Properties props, String title, String emailBody, String attachName, byte[] attachBytes) {

	APTRequest lRequest = new APTRequest("sendMail",
		new Object[]{props, title, emailBody, attachName, attachBytes},
		new Class[]{Properties.class, String.class, String.class, String.class, byte[].class});
	sendRequest(lRequest);
    }

    // Send email with any number of attachments
    public void sendMail(Properties props, String title, String emailBody, Collection<MailServer.Attachment> attachments) {

	// Collection.class, not the runtime list type, to match the interface signature.
	APTRequest lRequest = new APTRequest("sendMail",
		new Object[]{props, title, emailBody, attachments},
		new Class[]{Properties.class, String.class, String.class, Collection.class});
	sendRequest(lRequest);
    }

}
