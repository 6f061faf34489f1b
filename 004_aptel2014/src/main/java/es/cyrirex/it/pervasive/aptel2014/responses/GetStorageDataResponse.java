/*
 * Reply with three longs, total, free and used space, written and read in that same order for a
 * fixed 24-byte payload. The values are passed through as they are, with no check that free plus
 * used equals total.
 */
package es.cyrirex.it.pervasive.aptel2014.responses;

import es.cyrirex.it.pervasive.aptel2014.cmd.exception.FileServerMessageException;
import es.cyrirex.it.pervasive.aptel2014.cmd.exception.InvalidFileServerMessageFormat;
import es.cyrirex.it.pervasive.aptel2014.cmd.exception.NoInputConfiguredException;
import es.cyrirex.it.pervasive.aptel2014.cmdbase.FileServerMessage;

import java.nio.ByteBuffer;

public class GetStorageDataResponse extends FileServerMessage {

	long totalSpace;
	long freeSpace;
	long usedSpace;

	public GetStorageDataResponse(int msg_id) {
		super(GET_STORAGE_DATA_RESPONSE, msg_id);
	}

	@Override
	public void serializePayload(ByteBuffer out)
			throws FileServerMessageException, NoInputConfiguredException {
		out.putLong(totalSpace);
		out.putLong(freeSpace);
		out.putLong(usedSpace);
	}

	@Override
	protected int getPayloadLength() {
		// Three 8-byte longs.
		return 8 + 8 + 8;
	}

	@Override
	protected void processIncomingImpl(byte cmd, int commandLength, ByteBuffer in) throws InvalidFileServerMessageFormat {
		totalSpace = in.getLong();
		freeSpace = in.getLong();
		usedSpace = in.getLong();
	}

	public long getTotalSpace() {
		return totalSpace;
	}

	public long getFreeSpace() {
		return freeSpace;
	}

	public long getUsedSpace() {
		return usedSpace;
	}

	@Override
	public String toString() {
		return super.toString() + "\n" + "used: " + usedSpace + " free: " + freeSpace + " total: " + totalSpace;
	}
}
