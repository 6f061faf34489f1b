/*
 * Tests MessageParser.parseMessages with a buffer still in write mode, its position at the end of
 * the received bytes. A frame that has arrived only in part must yield nothing and stay in the
 * buffer until the rest arrives. Another test checks that a parsed login hides its password in
 * toString.
 */
package es.cyrirex.it.pervasive.aptel2014.parsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import es.cyrirex.it.pervasive.aptel2014.messages.AllocateFileMessage;
import es.cyrirex.it.pervasive.aptel2014.messages.LoginMessage;
import es.cyrirex.it.pervasive.aptel2014.protocol.Message;

import java.nio.ByteBuffer;

import org.junit.Test;

public class MessageParserTest {

	@Test
	public void frameSplitAcrossTwoReadsIsParsedOnceWhole() throws Exception {
		ByteBuffer frame = ByteBuffer.allocate(64);
		new AllocateFileMessage(7, "dir/file.txt", 1234).write(frame);
		frame.flip();
		byte[] bytes = new byte[frame.remaining()];
		frame.get(bytes);

		ByteBuffer in = ByteBuffer.allocate(256);
		// Only the first 12 bytes arrive, which are too few for a whole frame.
		in.put(bytes, 0, 12);
		assertEquals(0, MessageParser.parseMessages(in).length);
		in.put(bytes, 12, bytes.length - 12);
		Message[] parsed = MessageParser.parseMessages(in);

		assertEquals(1, parsed.length);
		AllocateFileMessage msg = (AllocateFileMessage) parsed[0];
		assertEquals(7, msg.msgId);
		assertEquals("dir/file.txt", msg.getFilePath());
		assertEquals(1234, msg.getSize());
		// Once the whole frame is consumed, the buffer is compacted back to position 0 with
		// nothing left over.
		assertEquals(0, in.position());
	}

	@Test
	public void headerCutShortAfterAWholeFrameIsKeptForTheNextRead() throws Exception {
		ByteBuffer frames = ByteBuffer.allocate(128);
		new AllocateFileMessage(7, "a.txt", 10).write(frames);
		int first = frames.position();
		new AllocateFileMessage(8, "b.txt", 20).write(frames);
		frames.flip();
		byte[] bytes = new byte[frames.remaining()];
		frames.get(bytes);

		ByteBuffer in = ByteBuffer.allocate(256);
		// The first whole frame plus 3 bytes of the second frame's header.
		in.put(bytes, 0, first + 3);
		Message[] parsed = MessageParser.parseMessages(in);
		assertEquals(1, parsed.length);
		assertEquals(7, parsed[0].msgId);
		in.put(bytes, first + 3, bytes.length - first - 3);
		parsed = MessageParser.parseMessages(in);
		assertEquals(1, parsed.length);
		assertEquals("b.txt", ((AllocateFileMessage) parsed[0]).getFilePath());
	}

	@Test
	public void loginIsShownWithoutItsPassword() throws Exception {
		ByteBuffer in = ByteBuffer.allocate(64);
		// Written straight into the parse buffer without flip, the same write-mode state a socket
		// read would leave.
		new LoginMessage("ana", "secret", 3).write(in);
		Message login = MessageParser.parseMessages(in)[0];
		assertTrue(login.toString().contains("ana"));
		assertFalse(login.toString().contains("secret"));
	}
}
