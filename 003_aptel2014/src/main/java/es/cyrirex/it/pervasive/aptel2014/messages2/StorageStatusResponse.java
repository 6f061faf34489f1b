/*
 * Carries the type-19 storage report as a 24-byte payload of three longs, written and read in the
 * order total, free, used. The three values are sent as given, with no relation between them
 * enforced, and readPayload must keep the same order.
 */
package es.cyrirex.it.pervasive.aptel2014.messages2;

import es.cyrirex.it.pervasive.aptel2014.protocol.Message;

import java.nio.ByteBuffer;

public final class StorageStatusResponse extends Message {

	private long total;
	private long free;
	private long used;

	/** Constructor for creation messages to be sent over the network
	 * Constructor */
	public StorageStatusResponse(long total, long free, long used, int msgid) {
		super((byte) 19,msgid);
		this.total = total;
		this.free = free;
		this.used = used;
	}

	/**
	 * Builds an empty message whose fields stay 0 until readPayload fills them from a received
	 * buffer.
	 */
	public StorageStatusResponse(int msgid) {
		super((byte) 19,msgid);
	}

	@Override
	public void writePayload(ByteBuffer buff) {
	  buff.putLong(total);
	  buff.putLong(free);
	  buff.putLong(used);
	}
	
	@Override
	protected int payloadLength() {
		return 24;//8+8+8
	}
	
	@Override
	protected void readPayload(ByteBuffer payload) {
		total = payload.getLong();
		free  = payload.getLong();
		used  = payload.getLong();
	}
	/**
	 * @return the total
	 */
	public long getTotal() {
		return total;
	}
	/**
	 * @return the free
	 */
	public long getFree() {
		return free;
	}
	/**
	 * @return the used
	 */
	public long getUsed() {
		return used;
	}

	@Override
	public String toString() {
		String hlp = " used: "+ used + " free: "+ free + " total: " + total; 
		hlp=super.toString()+"\n"+hlp;
		return hlp;
	}

}
