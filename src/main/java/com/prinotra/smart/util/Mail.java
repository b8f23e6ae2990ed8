/*
 * Builds a MIME mail from the setters and attachments, then sends it over SMTP, logging in with
 * the account given to the constructor. The instance is its own Authenticator, so the session
 * calls getPasswordAuthentication for the login. Attachments collect in one multipart as they are
 * added; send puts the text body in front of them and hands the message to Transport.
 */
package com.prinotra.smart.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * A mail sent over SMTP with TLS from the user's account. The server is Gmail's unless the system
 * properties mail.smtp.host and mail.smtp.port name another.
 */
public class Mail extends Authenticator {

	private final String mUser;
	private final String mPassword;
	private String[] mTo;
	private String mFrom;
	private String mSubject = "";
	private String mBody = "";
	/**
	 * Holds the attachments in the order they were added; send inserts the text part in front of
	 * them.
	 */
	private final Multipart mMultipart = new MimeMultipart();

	public Mail(String user, String password) {
		mUser = user;
		mPassword = password;
	}

	public void setTo(String[] to) {
		mTo = to;
	}

	public void setFrom(String from) {
		mFrom = from;
	}

	public void setSubject(String subject) {
		mSubject = subject;
	}

	public void setBody(String body) {
		mBody = body;
	}

	public void addAttachment(String path, String name) throws Exception {
		MimeBodyPart part = new MimeBodyPart();
		part.setDataHandler(new DataHandler(new FileDataSource(path)));
		// The name is the attachment's file name in the mail, independent of the file's path on
		// the device.
		part.setFileName(name);
		mMultipart.addBodyPart(part);
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(mUser, mPassword);
	}

	/** False when there is no recipient or sender; a refused login or send throws. */
	public boolean send() throws Exception {
		// A missing sender or an empty recipient list returns before any session or network work
		// is done.
		if (mTo == null || mTo.length == 0 || mFrom == null)
			return false;
		Properties props = new Properties();
		props.put("mail.smtp.host", System.getProperty("mail.smtp.host", "smtp.gmail.com"));
		props.put("mail.smtp.port", System.getProperty("mail.smtp.port", "587"));
		props.put("mail.smtp.auth", "true");
		// With starttls.enable the connection on port 587 starts plain and switches to TLS when
		// the server offers it.
		props.put("mail.smtp.starttls.enable", "true");
		// Passing this makes the session call getPasswordAuthentication when the server asks for a
		// login.
		Session session = Session.getInstance(props, this);

		MimeMessage msg = new MimeMessage(session);
		msg.setFrom(new InternetAddress(mFrom));
		InternetAddress[] to = new InternetAddress[mTo.length];
		// Each address is parsed on its own; a malformed one throws AddressException and nothing
		// is sent.
		for (int i = 0; i < mTo.length; i++)
			to[i] = new InternetAddress(mTo[i]);
		msg.setRecipients(Message.RecipientType.TO, to);
		msg.setSubject(mSubject);
		msg.setSentDate(new Date());
		MimeBodyPart body = new MimeBodyPart();
		body.setText(mBody);
		// Index 0 puts the text first, so mail clients show it as the message and the files after
		// it.
		mMultipart.addBodyPart(body, 0);
		msg.setContent(mMultipart);
		// Opens the connection, sends and closes it, blocking the calling thread; Android throws
		// if this network access runs on the main thread.
		Transport.send(msg);
		return true;
	}

	/** Encodes a value for the preferences; decode gives it back. */
	public static String encrypt(String value) {
		if (value == null)
			return null;
		// NO_WRAP keeps the result on one line with no trailing newline; decode uses the same
		// flag.
		return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	public static String decode(String value) {
		if (value == null)
			return null;
		return new String(Base64.decode(value, Base64.NO_WRAP), StandardCharsets.UTF_8);
	}
}
