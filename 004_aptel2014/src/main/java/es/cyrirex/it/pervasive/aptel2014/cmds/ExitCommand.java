package es.cyrirex.it.pervasive.aptel2014.cmds;

import es.cyrirex.it.pervasive.aptel2014.cmd.exception.FileServerMessageException;
import es.cyrirex.it.pervasive.aptel2014.cmd.exception.InvalidFileServerMessageFormat;
import es.cyrirex.it.pervasive.aptel2014.cmd.exception.NoInputConfiguredException;
import es.cyrirex.it.pervasive.aptel2014.cmdbase.FileServerMessage;

import java.nio.ByteBuffer;

public class ExitCommand extends FileServerMessage {

	
	public ExitCommand(int msg_id) {	
		super(EXIT, msg_id);
	}

	/**
	 * Writes nothing, matching the zero length that getPayloadLength reports.
	 */
	@Override
	public void serializePayload(ByteBuffer out)
			throws FileServerMessageException, NoInputConfiguredException {		
	}

	@Override
	protected int getPayloadLength() {
		return 0;
	}

	/**
	 * Nothing to decode, so the input buffer is left untouched.
	 */
	@Override
	protected void processIncomingImpl(byte cmd, int commandLength, ByteBuffer in) throws InvalidFileServerMessageFormat {
	}

}
