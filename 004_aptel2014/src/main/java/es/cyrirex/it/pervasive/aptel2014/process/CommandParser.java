package es.cyrirex.it.pervasive.aptel2014.process;

import es.cyrirex.it.pervasive.aptel2014.cmd.exception.InvalidFileServerMessageFormat;
import es.cyrirex.it.pervasive.aptel2014.cmd.exception.NotEnoughInformationException;
import es.cyrirex.it.pervasive.aptel2014.exceptions.UnsupportedMessageException;
import es.cyrirex.it.pervasive.aptel2014.cmdbase.FileServerMessage;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CommandParser {
	public static Logger logger = Logger.getLogger(CommandParser.class.getName());
	
	/**
	 * Finds a valid message start tag (0x0111)
	 * ignoring the remaining message until a valid start is found
	 * 
	 * @param in  ByteBuffer which might be at the beguinin of the message or not  
	 */
	public static void findProtocolTag(ByteBuffer in) {
		short read=0;
		String drop="The folowing content has been dropped until finding a valid protocol tag: ";
		boolean error=false;
		// If the data runs out before a tag is found, getShort throws BufferUnderflowException,
		// which parseCommand treats as incomplete data.
		while(true) {
			// The mark is set before each attempt so parseCommand's reset can return to the tag of
			// an incomplete frame.
			read=in.mark().getShort();
			if(read==FileServerMessage.PROTOCOL_TAG)
				break;
			else
				drop+=" "+Integer.toHexString((read>>8)&0xFF);
			error=true;
			// Step back one byte so the search moves byte by byte and finds tags at odd offsets.
			// Only the skipped high byte is logged.
			in.position(in.position()-1);
		}
		if(error) logger.log(Level.SEVERE,drop);
	}
	
	/**
	 * byte get() reads the byte from the current position
	 * however the position should be displaced one index but remapped one
	 * so, this idempotent add support for that functionality
	 */
	public static byte readbyteIdem(ByteBuffer in) {
		// Returns the byte at the current position without moving it.
		byte b=in.get();
		in.position(in.position()-1);
		return b;
	}
	
	/**
	 * Parse all the commands found in a in_W
	 * 
	 * ByteBuffer.position is expected to be the next free Byte
	 */
	public static FileServerMessage[] parseCommand (ByteBuffer in_w) {

		List<FileServerMessage> fcl=new  ArrayList<FileServerMessage> ();

		// The duplicate shares content but has its own position and limit. After flip, 20 bytes
		// written to in_w read as indexes 0 to 20.
		ByteBuffer in_r=in_w.duplicate();
		in_r.flip();

		int size=0;
		logger.finest("(1) -->    got "+in_w.position()+" bytes for processing");
		try {
			while(in_r.hasRemaining()) {
				findProtocolTag( in_r);

				int length=in_r.getInt();

				//a frame (2 tag + 4 length + length bytes) must fit in the buffer
				if(length<0 || length>in_r.capacity()-6) {
					logger.log(Level.SEVERE,"Dropping frame with invalid length field: "+length);
					// Resumes the tag search right after the rejected length field.
					continue;
				}

				if(length>in_r.remaining()) throw new NotEnoughInformationException();

				byte cmd=in_r.get();

				int msg_id=in_r.getInt();

				FileServerMessage fc=FileServerMessage.getFileServerCommand(cmd,length,msg_id,in_r);

				fcl.add(fc);

				// msg_size is used only for logging.
				int msg_size=fc.getCommandLength()+2;
				size+=fc.getCommandLength()+2;

				// compact moves the unread bytes to index 0 and flip makes them readable again, so
				// each frame parses from the start.
				in_r.compact();
				in_r.flip();

				logger.finest("(2) -->    message parsed of "+msg_size+ " ("+size+"total). Got "+in_r.limit()+" bytes for processing");
			}
			//reactivate writing capability
			in_r.compact();

			in_w.position(in_r.position());
			in_w.limit(in_r.limit());
			logger.finest("(3) -->    in_w p:"+in_w.position()+" l:"+in_w.limit() + " | in_r p:"+in_r.position() + " l:"+in_r.limit());


		} catch (NotEnoughInformationException | BufferUnderflowException neie) {
			//step back to the tag of the incomplete frame
			in_r.reset();
			in_r.compact();
			//don't clear or rewind, just set the position and limits to the same values
			//position--> to know where the last position
			//limit to know till where we can read
			in_w.position(in_r.position());
			in_w.limit(in_r.limit());										

			logger.finest("(3-NNI) -->    keep(in_w.pos):"+in_w.position()+" can read till:"+in_w.limit()+" total room "+(in_w.limit() -in_w.position()));

			//break the while loop, data remaining in the socket will be read later
		}catch (InvalidFileServerMessageFormat | UnsupportedMessageException e) {
			e.printStackTrace();
			//keep what follows, the next tag search drops the rest of this frame
			in_r.compact();
			in_w.position(in_r.position());
			in_w.limit(in_r.limit());
		}

		// Empty array when no complete frame was present.
		return fcl.toArray(new FileServerMessage[0]);
	}
}
