package nortetia.java.net;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends one plain-text mail through an SMTP server on port 25, logging in as user when user
 * is not empty. The sender address is user.
 */
public class JMail {
	private String host;
	private String user;
	private String password;
	private String subject = "";
	private String body = "";

	public JMail(String host, String user, String password) {
		this.host = host;
		this.user = user;
		this.password = password;
	}

	public void addTheme(String subject, String body) {
		this.subject = subject;
		this.body = body;
	}

	/** Returns true once the server has taken the mail, false on any failure. */
	public boolean send(String to) {
		boolean auth = user != null && !user.equals("");
		Properties props = new Properties();
		props.put("mail.smtp.host", host);
		props.put("mail.smtp.port", "25");
		props.put("mail.smtp.auth", String.valueOf(auth));
		props.put("mail.smtp.connectiontimeout", "15000");
		props.put("mail.smtp.timeout", "15000");
		Session session = Session.getInstance(props, auth ? new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(user, password);
			}
		} : null);
		try {
			MimeMessage msg = new MimeMessage(session);
			if (auth)
				msg.setFrom(new InternetAddress(user));
			else
				msg.setFrom();
			msg.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
			msg.setSubject(subject, "UTF-8");
			msg.setText(body, "UTF-8");
			Transport.send(msg);
			return true;
		} catch (MessagingException e) {
			return false;
		} catch (RuntimeException e) {
			return false;
		}
	}
}
