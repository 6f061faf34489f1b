package es.cyrirex.it.pervasive.aptel2014.cmds;

import es.cyrirex.it.pervasive.aptel2014.cmd.exception.FileServerMessageException;
import es.cyrirex.it.pervasive.aptel2014.cmd.exception.InvalidFileServerMessageFormat;
import es.cyrirex.it.pervasive.aptel2014.cmdbase.FileServerMessage;

import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class LoginCommand extends FileServerMessage {

	
	String username = null;
	
	String password = null;
	
	
	public LoginCommand(int msg_id) {	
		super(LOGIN, msg_id);		
	}
	
	public LoginCommand(String username, String password, int msg_id) {	
		super(LOGIN, msg_id);
		this.username = username;
		this.password = password;
	}
	
	
	@Override
	protected int getPayloadLength() {
		// One length byte per string plus its characters: user "bob" and password "pw" give 2 + 3
		// + 2 = 7.
		return 2 + username.length() + password.length();
	}


	@Override
	public void serializePayload(ByteBuffer out)
			throws FileServerMessageException {
		try {
			// The length travels as one byte; decoding reads it signed, so only lengths up to 127
			// come back intact.
			out.put((byte)username.length());
			out.put(username.getBytes("US-ASCII"));
		} catch (UnsupportedEncodingException e) {
			throw new FileServerMessageException("the username cannot be converted to ascii");
		}
		
		try {
			out.put((byte)password.length());
			out.put(password.getBytes("US-ASCII"));
		} catch (UnsupportedEncodingException e) {
			throw new FileServerMessageException("the username cannot be converted to ascii");
		}		
		
	}
	
	@Override
	protected void processIncomingImpl(byte cmd, int commandLength, ByteBuffer in) throws InvalidFileServerMessageFormat{
		// in.get() is signed, so a length byte of 0x80 or more becomes negative and fails the
		// check.
		int usernameL = in.get();
		if (usernameL < 0 || usernameL > in.remaining()) {
			throw new BufferUnderflowException();
		}
		byte usernameB[] = new byte[usernameL];
		in.get(usernameB);
		// The password length is read only after the username bytes are consumed, so the field
		// order must match serializePayload.
		int passwordL = in.get();
		if (passwordL < 0 || passwordL > in.remaining()) {
			throw new BufferUnderflowException();
		}
		byte passwordB[] = new byte[passwordL];
		in.get(passwordB);
		// The strings are built only after both reads succeed, so a failed read leaves the
		// previous username and password in place.
		this.username = new String(usernameB, Charset.forName("US-ASCII"));
		this.password = new String(passwordB, Charset.forName("US-ASCII"));
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	@Override
	public String toString() {
		// The password is left out of the text.
		return super.toString() + "\n" + "Username: " + this.username;
	}

}
