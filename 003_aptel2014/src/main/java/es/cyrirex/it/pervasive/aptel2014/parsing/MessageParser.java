package es.cyrirex.it.pervasive.aptel2014.parsing;

import es.cyrirex.it.pervasive.aptel2014.exceptions.MalformedMessageException;
import es.cyrirex.it.pervasive.aptel2014.exceptions.ProtocolException;
import es.cyrirex.it.pervasive.aptel2014.exceptions.UnsupportedMessageException;
import es.cyrirex.it.pervasive.aptel2014.protocol.Message;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MessageParser {
	
	private static Logger logger = Logger.getLogger(MessageParser.class.getName());
	
	/**
	 * Scans byte by byte until a short equal to 273 is read, leaving the mark on that tag; fewer
	 * than 2 bytes left throws BufferUnderflowException.
	 */
	private static void skipUntilTag(ByteBuffer in) {
		short tag;
		String trash="The folowing content has been dropped until finding a valid protocol tag: ";
		boolean dropped=false;
		while ((tag=in.mark().getShort()) != 273 ) {
			// Steps back one byte so the next try starts one byte later; the logged byte is the
			// one skipped.
			in.position(in.position() - 1);
			dropped = true;
			trash +=" " + Integer.toHexString((tag>>8)&0xFF);
		}
		if (dropped)
			logger.log(Level.SEVERE, trash);
	}
	
	/**
	 * Parse the protocol messages available in the ByteBuffer
	 * The Byte buffer internal pointer moves to extract components
	 * @param in the ByteBuffer
	 * @return array of parsed messages
	 */
	public static Message[] parseMessages(ByteBuffer in) {
		List<Message> lst = new ArrayList<Message>();

		// IMPORTANT: When we return but we could not leave the ByteBuffer 
		// completly parsed (more bytes to process), we have to leave it in a 
		// state to be safely left to others to process (we will call compact
		// to leave the ByteBuffer in the initial state for writing in it)
		
		ByteBuffer readbuffer = in.duplicate();
		readbuffer.flip();
		int totalParsed = 0;
		logger.finest("(1) -->    got " +in.position() + " bytes for processing");
		try {
			while (readbuffer.hasRemaining()) {
				skipUntilTag(readbuffer);
				int length    = readbuffer.getInt();

				// Frame is tag 2, length 4, type 1, message id 4, then payload; a length beyond
				// the buffered bytes is handled as an incomplete message.
				if(length > readbuffer.remaining()) throw new ProtocolException();
				
				Message msg = Message.parse(
						readbuffer.get(), //type
						length, 
						readbuffer.getInt(), //msgid
						readbuffer);//payload
				lst.add(msg);
				totalParsed+= msg.totalLength()+2;
				// compact then flip puts the read view back at index 0 over just the unread bytes.
				readbuffer.compact(); // remove read content before poistion, put position at last
				readbuffer.flip();    // put last position to limit
				logger.finest("(2) -->    message parsed of " + (msg.totalLength()+2) + " (" + totalParsed + "total). Got " +  readbuffer.limit() + " bytes for processing");
			}
			
			// If the readbuffer doesn't have remaining bytes, so everything readed, we 
			// have to make the changes over the write ByteBuffer (in) logical pointers that
			// the changes we have made in the read buffer in this method properly make 
			// effect.
			readbuffer.compact();  // remove read content before port, put pos at last
			in.position(readbuffer.position());
			in.limit(readbuffer.limit());
  
			logger.finest("(3) -->    in_w p:" + in.position() + " l:" +in.limit() + " | in_r p:"+ readbuffer.position() + " l:" +   readbuffer.limit());
			
		} catch (ProtocolException | BufferUnderflowException ee) {
			
			// We know for sure this situation is when we have not gather all the
			// message. Leave message
			readbuffer.reset(); // not enought bytes 
			// remaining, go back to the tag of the incomplete message
			readbuffer.compact(); // erase all read bytes. 
			// The incomplete message now starts at index 0 and waits for more bytes; messages
			// parsed earlier in this call are still returned.
			in.position(readbuffer.position());
			in.limit(readbuffer.limit());
			logger.finest("(3-NNI) -->    keep(in_w.pos):" + in.position() + " can read till:" + in.limit() + " total room " + (in.limit()-in.position()));

		} catch (MalformedMessageException | UnsupportedMessageException ee){
			ee.printStackTrace();
			// keep what follows, the next tag search drops the rest of this message
			readbuffer.compact();
			// Bytes from where parsing stopped are kept; messages parsed earlier in this call are
			// still returned.
			in.position(readbuffer.position());
			in.limit(readbuffer.limit());
		}
		return lst.toArray(new Message[0]);
	}
}
