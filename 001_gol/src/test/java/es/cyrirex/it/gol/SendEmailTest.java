/*
 * Sends mail through SendEmail to the SMTP server named by the mail.smtp.host and mail.smtp.port
 * system properties. A GreenMail server on the loopback address receives it and the test checks
 * what arrived; a port with no listener must give a negative status.
 */
package es.cyrirex.it.gol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.ServerSocket;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

public class SendEmailTest {

	/**
	 * Binds port 0 so the system picks a free port, then closes the socket so the port is unused
	 * when returned.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	public void messageIsDeliveredThroughTheNamedServer() throws Exception {
		int port = freePort();
		GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		try {
			System.setProperty("mail.smtp.host", "127.0.0.1");
			System.setProperty("mail.smtp.port", "" + port);
			// A status of 0 means the message was handed over.
			assertEquals(0, SendEmail.send("ana@example.org", "bob@example.org", "Report", "All done."));
			// Exactly one message, with the given sender, recipient, subject and body text.
			MimeMessage[] got = smtp.getReceivedMessages();
			assertEquals(1, got.length);
			assertEquals("ana@example.org", got[0].getFrom()[0].toString());
			assertEquals("bob@example.org", got[0].getAllRecipients()[0].toString());
			assertEquals("Report", got[0].getSubject());
			assertTrue(GreenMailUtil.getBody(got[0]).contains("All done."));
		} finally {
			smtp.stop();
		}
	}

	@Test
	public void serverThatIsNotThereGivesTheFailedStep() throws Exception {
		System.setProperty("mail.smtp.host", "127.0.0.1");
		// Nothing listens on this port, so sending fails and the status is negative.
		System.setProperty("mail.smtp.port", "" + freePort());
		int status = SendEmail.send("ana@example.org", "bob@example.org", "Report", "All done.");
		assertTrue("" + status, status < 0);
	}
}
