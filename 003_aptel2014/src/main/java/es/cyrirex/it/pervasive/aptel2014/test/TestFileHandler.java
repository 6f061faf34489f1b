/*
 * Exercises the storage classes: it creates a FileStore and two FileTransfers inside it, then
 * allocates segments, writes text chunks into them and commits them. It also reads the first file
 * back through a reserved segment. Each segment's end offset is its length minus one, so ranges
 * are inclusive. For example, str1 has 31 characters, so file2's first segment spans 0 to 30 and
 * the next starts at 31.
 */
package es.cyrirex.it.pervasive.aptel2014.test;

import es.cyrirex.it.pervasive.aptel2014.storage.FileTransfer;
import es.cyrirex.it.pervasive.aptel2014.storage.Segment;
import es.cyrirex.it.pervasive.aptel2014.exceptions2.FileAllocationException;
import es.cyrirex.it.pervasive.aptel2014.exceptions2.InsufficientSpaceException;
import es.cyrirex.it.pervasive.aptel2014.exceptions2.OverlapException;
import es.cyrirex.it.pervasive.aptel2014.storage2.FileStore;

import java.io.IOException;
import java.nio.ByteBuffer;

public class TestFileHandler {
	public static void main(String[] args) {
		String str1 = "A number of PC systems are used";
		String str2 = " for the prototype devices. All have the same hardware specification of a 3.3 GHz CPU and 4 GB DDR3 of RAM. ";
		String str3 = "For high-speed packet processing and forwarding, the data plane of HomeBox is implemented in an FPGA (Field Programmable Gate Array) board. Flow entries reside in either the TCAM (Ternary Content Addressable Memory) or the SRAM (Static RAM) of the board.";
		
		try {
			FileStore fileHandler = new FileStore("storage", 1024);
			FileTransfer file = new FileTransfer("test.txt", "myfiles/test.txt", 393, fileHandler);
			Segment segments [] = new Segment[3];
					
			segments[0] = file.allocateSegment(0, str1.length()+str2.length()-1);
			
			// The texts are plain ASCII, so each character encodes to one byte and the string
			// lengths match the segment sizes.
			file.writeChunk(segments[0], ByteBuffer.wrap((str1+str2).getBytes()));
			file.commitSegment(segments[0]);
			
			segments[1] = file.allocateSegment(str1.length()+str2.length(), str1.length()+str2.length()+str3.length()-1);
			file.writeChunk(segments[1], ByteBuffer.wrap(str3.getBytes()));
			
			file.commitSegment(segments[1]);
			
			//Read test!
			file.readChunk(file.reserveSegment(0, 392), ByteBuffer.allocate(392));
			
			
			
			FileTransfer file2 = new FileTransfer("test2.txt", "myfiles/test2.txt", 394, fileHandler);
			Segment segments2 [] = new Segment[3];
			

			segments2[0] = file2.allocateSegment(0, str1.length()-1);  

			file2.writeChunk(segments2[0], ByteBuffer.wrap(str1.getBytes()));
			file2.commitSegment(segments2[0]);

			segments2[1] = file2.allocateSegment(str1.length(), str1.length()+str2.length()-1);
			file2.writeChunk(segments2[1], ByteBuffer.wrap(str2.getBytes()));
			
			segments2[2] = file2.allocateSegment(str1.length()+str2.length(), str1.length()+str2.length()+str3.length()-1);
			file2.writeChunk(segments2[2], ByteBuffer.wrap(str3.getBytes()));

			file2.commitSegment(segments2[2]);	
		} catch (InsufficientSpaceException e) {
			e.printStackTrace();
		} catch (FileAllocationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OverlapException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
