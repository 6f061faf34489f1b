package es.cyrirex.it.pervasive.aptel2014.cmds;

import es.cyrirex.it.pervasive.aptel2014.cmd.exception.FileServerMessageException;
import es.cyrirex.it.pervasive.aptel2014.cmd.exception.InvalidFileServerMessageFormat;
import es.cyrirex.it.pervasive.aptel2014.cmdbase.FileServerMessage;

import java.nio.ByteBuffer;

public class GetStorageDataCommand extends FileServerMessage {

	
	public GetStorageDataCommand(int msg_id) {	
		super(GET_STORAGE_DATA, msg_id);
	}

	@Override
	public void serializePayload(ByteBuffer out)
			throws FileServerMessageException {	
	}

	@Override
	protected int getPayloadLength() {
		return 0;
	}

	/**
	 * Decoding consumes no bytes, so this command expects a zero-length payload.
	 */
	@Override
	protected void processIncomingImpl(byte cmd, int commandLength, ByteBuffer in) throws InvalidFileServerMessageFormat {
	}

}
