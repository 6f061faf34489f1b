/*
 * Fills a 512-byte buffer with a short, an int, one byte and filler, then flips it.
 */
package es.cyrirex.it.pervasive.aptel2014.test;

import java.nio.ByteBuffer;

public class TestCommandParser {

	public static void main(String args[]) {
		ByteBuffer b = ByteBuffer.allocate(512);
		b.putShort((short)273);
		b.putInt(260);
		b.put((byte) 0x1);
		for(int i=6;i<b.remaining();i++) {
			b.put((byte)i);
		}
		b.flip();
	}
}
