/*
 * Opens an SFTP channel over a JSch SSH session, using either public-key or password login, and
 * closes both through Closeable. The public-key JSch is created lazily on first use, given its
 * identity and known-hosts file, and reused by later public-key clients. A single static JSch
 * serves password logins. Each constructor connects the session first, then the channel, and
 * disconnects the session if the channel fails.
 */
package edu.belsavel.apt;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.Closeable;
import java.util.Vector;

public class SFTPClient implements Closeable {

    /**
     * Stays null until the first public-key construction; after that every public-key client
     * shares it, so the key paths read at that moment stay in force.
     */
    private static JSch jschPublicKey = null;
    private static JSch jschPassword = new JSch();

    private static final String KNOWN_HOSTS_PATH = "~/.ssh/known_hosts";

    private Session session;
    private ChannelSftp channelSftp;

    public SFTPClient(String iHostname) throws JSchException {
        // The login user defaults to the user.name system property.
        this(System.getProperty("user.name"), iHostname);
    }

    public SFTPClient(String iUser, String iHostname) throws JSchException {
        
        // Setup and use a public key
        if (jschPublicKey == null) {
            jschPublicKey = new JSch();
            // These key paths can be overridden through the ssh.private.key and ssh.public.key
            // system properties, but they are read only when the shared instance is first built.
            String preferedKeyPath = System.getProperty("ssh.private.key", "~/.ssh/id_rsa");
            String preferedPublicKeyPath = System.getProperty("ssh.public.key", "~/.ssh/id_rsa.pub");
            jschPublicKey.addIdentity(preferedKeyPath, preferedPublicKeyPath, null);
            jschPublicKey.setKnownHosts(KNOWN_HOSTS_PATH);
        }
        
        // Connect to server
        session = jschPublicKey.getSession(iUser, iHostname);
        // Limits authentication to public key, so no password or interactive method is tried.
        session.setConfig("PreferredAuthentications", "publickey");    
        session.connect();

        try {
            channelSftp = (ChannelSftp) session.openChannel("sftp");
            channelSftp.connect();
        } catch (JSchException ex) {
            // The session is already connected, so it is closed before rethrowing; otherwise a
            // failed channel would leave it open.
            session.disconnect();
            throw ex;
        }

    }

    public SFTPClient(String iUser, String iHostname, String iPassword) throws JSchException {
        
        // Basic password login
        jschPassword.setKnownHosts(KNOWN_HOSTS_PATH);
        session = jschPassword.getSession(iUser, iHostname);
        session.setPassword(iPassword);
        session.connect();

        try {
            channelSftp = (ChannelSftp) session.openChannel("sftp");
            channelSftp.connect();
        } catch (JSchException ex) {
            session.disconnect();
            throw ex;
        }

    }

    public ChannelSftp getChannel() {
        return channelSftp;
    }

    @Override
    public void close() {
        // The channel runs inside the session, so the channel is disconnected first and the
        // session after it.
        channelSftp.disconnect();
        session.disconnect();
    }

    public static void main(String args[]) {        
        try (SFTPClient sftpClient = new SFTPClient("testuser", "sftp.example")) {
            Vector files = sftpClient.getChannel().ls("."); // I need to use raw types here to work with the poorly parameterized ChannelSftp API.
            for (Object file : files) {
                System.out.println("File: " + file);
            }
        } catch (JSchException | SftpException e) {
            e.printStackTrace();
        }

        
    }


}
