package es.cyrirex.it.pervasive.aptel2014.parsing;

import static org.junit.Assert.assertEquals;

import es.cyrirex.it.pervasive.aptel2014.messages.AllocateFileMessage;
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
		in.put(bytes, 0, 12);
		assertEquals(0, MessageParser.parseMessages(in).length);
		in.put(bytes, 12, bytes.length - 12);
		Message[] parsed = MessageParser.parseMessages(in);

		assertEquals(1, parsed.length);
		AllocateFileMessage msg = (AllocateFileMessage) parsed[0];
		assertEquals(7, msg.msgId);
		assertEquals("dir/file.txt", msg.getFilePath());
		assertEquals(1234, msg.getSize());
		assertEquals(0, in.position());
	}
}
