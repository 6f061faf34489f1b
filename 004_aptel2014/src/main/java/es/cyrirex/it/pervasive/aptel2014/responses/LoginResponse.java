/*
 * Reply to a login, carrying a single byte that says whether the login succeeded. Unlike the other
 * replies here, parsing rejects any byte other than 0 or 1 with InvalidFileServerMessageFormat
 * instead of reading it as false.
 */
package es.cyrirex.it.pervasive.aptel2014.responses;

import es.cyrirex.it.pervasive.aptel2014.cmd.exception.FileServerMessageException;
import es.cyrirex.it.pervasive.aptel2014.cmd.exception.InvalidFileServerMessageFormat;
import es.cyrirex.it.pervasive.aptel2014.cmd.exception.NoInputConfiguredException;
import es.cyrirex.it.pervasive.aptel2014.cmdbase.FileServerMessage;

import java.nio.ByteBuffer;

public class LoginResponse extends FileServerMessage {

	public boolean loggedIn = false;

	public LoginResponse(int msg_id) {
		super(LOGIN_RESPONSE, msg_id);
	}

	@Override
	public void serializePayload(ByteBuffer out)
			throws FileServerMessageException, NoInputConfiguredException {
		out.put(loggedIn ? (byte) 1 : (byte) 0);
	}

	@Override
	protected int getPayloadLength() {
		return 1;
	}

	@Override
	protected void processIncomingImpl(byte cmd, int commandLength, ByteBuffer in) throws InvalidFileServerMessageFormat {
		byte logged = in.get();
		if (logged != 0 && logged != 1) {
			throw new InvalidFileServerMessageFormat("The value of logged in is not 0x00 or 0x01");
		}
		loggedIn = logged == 1;
	}

	@Override
	public String toString() {
		return super.toString() + "\n" + "success: " + loggedIn;
	}
}
