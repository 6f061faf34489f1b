package es.cyrirex.it.gol;

import java.util.Date;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * This class is used to send emails. 
 *
 */
public class SendEmail {

	/** Sets debug level */
	public static int testLevel=0;

	/**
	 * Sends an email to a recipient. 
	 * 
	 * @param from Source of email
	 * @param to Target of email
	 * @param subject Email subject line
	 * @param what Email body
	 * @return 0 on success, otherwise the negated number of the step that failed
	 */
	public static int send ( String from, String to, String subject, String what ) {
		Session session;
		Message msg;
		InternetAddress[] output;
		MimeMultipart mp; 
		BodyPart mbp;
		// status is raised before each step and negated on failure, so the result names the failed
		// step. For example, -1 is the sender address, -2 is recipient parsing and -10 is the
		// transport send.
		int status=1;

		try {
			// Get a Session object
			Properties p = System.getProperties ( );
			// SMTP settings such as mail.smtp.host come from system properties. getDefaultInstance
			// keeps the first session it creates, so later property changes are ignored.
			session = Session.getDefaultInstance ( p, null );
	
			// construct the message
			msg = new MimeMessage ( session );
			msg.setFrom ( new InternetAddress ( from ) );
			
			// set the recipients 
			status++;
			// to may hold several comma-separated addresses.
			output = InternetAddress.parse ( to );
			status++;
			msg.setRecipients ( Message.RecipientType.TO, output );
	
			status++;
			msg.setSubject ( subject );
			status++;
			msg.setSentDate ( new Date() );
			status++;
	
	      mp = new MimeMultipart ( );
	      mbp = new MimeBodyPart ( );
			status++;
			mbp.setText ( what );
			status++;
			mp.addBodyPart(mbp);
			
			status++;
			msg.setContent ( mp );

			status++;
			// send the thing off
			Transport.send ( msg );
			
			// All went fine. Clear status
			status=0;
		} catch ( Exception e ) {
			// Last successfully step is a negative value
			status *= -1;
		}		
		
		return ( status );
	}

	/**
	 * Sets the debug level for this class.
	 * 
	 * @param l Debug level
	 */
	public static void setTestLevel ( int l ) {
		SendEmail.testLevel = l;
	}
}
