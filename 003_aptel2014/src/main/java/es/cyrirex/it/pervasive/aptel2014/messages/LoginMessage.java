/*
 * Message type 1 that carries a username and password, each as a one-byte length followed by its
 * US-ASCII bytes. Checked encoding failures leave writePayload through sneakyThrow, since the
 * overridden signature declares no exceptions.
 */
package es.cyrirex.it.pervasive.aptel2014.messages;

import es.cyrirex.it.pervasive.aptel2014.exceptions.AsciiEncodingException;
import es.cyrirex.it.pervasive.aptel2014.protocol.Message;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public final class LoginMessage extends Message {
	private String username = null;
	private String password = null;

	/**
	 * Constructors
	 */
	public LoginMessage(int msgId) {
		// LOGIN
		super((byte) 1, msgId);
	}

	public LoginMessage(String username, String password, int msgId) {
		super((byte) 1, msgId);
		this.username = username;
		this.password = password;
	}

	/**
	 * For "bob" and "pw" this gives 2 + 3 + 2 = 7, so write emits a length field of 12.
	 */
	protected final int payloadLength() {
		// sum both username and password lengths
		// add 2 byte (1 each one for username and password lengths)
		return 2 + this.username.length() + this.password.length();
	}

	public final void writePayload(ByteBuffer buf) {

		try {
			// Casting to byte keeps only the low 8 bits, so the name must be under 256 characters
			// to round-trip through readPayload.
			buf.put((byte) (this.username.length()));
			buf.put(this.username.getBytes("US-ASCII"));
		} catch (UnsupportedEncodingException e) {
			throw sneakyThrow(new AsciiEncodingException("the username cannot be converted to ascii"));
		}

		try {
			buf.put((byte) (this.password.length()));
			buf.put(this.password.getBytes("US-ASCII"));
		} catch (UnsupportedEncodingException e) {
			throw sneakyThrow(new AsciiEncodingException("the username cannot be converted to ascii"));
		}

	}

	protected final void readPayload(ByteBuffer buf) {
		// Read username
		int usernameLength = buf.get() & 0xFF;
		byte[] usernameBytes = new byte[usernameLength];
		buf.get(usernameBytes);

		// Read password
		int passwordLength = buf.get() & 0xFF;
		byte[] passwordBytes = new byte[passwordLength];
		buf.get(passwordBytes);

		// assign
		this.username = new String(usernameBytes, Charset.forName("US-ASCII"));
		this.password = new String(passwordBytes, Charset.forName("US-ASCII"));

	}

	/**
	 * Debug methods
	 */
	public final String toString() {
		String info = super.toString();

		// Only the username is appended; the password is left out of the debug text.
		info += "\nUsername: " + this.username;

		return info;
	}

	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at run time, so the checked exception is thrown unchanged while
		// the compiler requires no throws clause from callers.
		throw (T) thrown;
	}

}
