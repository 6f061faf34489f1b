/*
 * Packs a directory tree into a ZIP stream. The create method opens the stream and resets the
 * shared visit state, then zipDir recurses into subdirectories and hands regular files to zipFile.
 * The paths set holds canonical paths of visited directories and files, so each target is packed
 * once. Because these fields are per-run state, calls to create on one instance must not overlap.
 */
package es.cyrirex.it.gol;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipManager {
	private static final int BUFFSIZE=4096;

	private OutputStream fout=null;
	private ZipOutputStream zout=null;
	private HashSet paths=null;
	private File rootDir=null;
	/**
	 * When set, this leading text is removed from each entry name. With prefix "data/", the file
	 * "data/a.txt" is stored as "a.txt". When null, the path keeps the form built from the
	 * directory argument.
	 */
	private String prefix;
	

	public ZipManager ( ) { 
		prefix = null; 
	}
	
	public ZipManager ( String prefix ) {
		this.prefix = prefix;
	}
	
	
	public void create ( String dir, OutputStream fout )
	                   throws Exception {
		
		// Closing zout in the try also finishes the archive. The finally block still closes the
		// caller's stream when zipping fails.
		zout = new ZipOutputStream ( fout );
		try {
			paths = new HashSet ( ); // unique items
			rootDir = new File ( dir );
			zipDir ( rootDir );
			zout.flush ( );
			zout.close ( );
		} finally {
			fout.close ( );
		}
	}
	
	public void create ( String dir, String zipFile )
	                   throws Exception {
		
		// The stream opened here is closed by the finally block of the other create.
		create ( dir, new FileOutputStream ( zipFile ) );
	}
	
	
	
	private void zipDir ( File dir )
	                    throws Exception  {
		File[] files;
		
		// prevent errors
		if ( ! dir.exists ( ) ) 
			throw new Exception ( "Directory "+dir.getPath ( )+" does not exist." );
		if ( ! dir.isDirectory ( ) )
			throw new Exception ( dir.getPath ( )+" is not a directory." );
		// The canonical-path check stops linked directories from being walked twice or looping
		// forever.
		if ( paths.contains ( dir.getCanonicalPath ( ) ) )
			return;
		paths.add ( dir.getCanonicalPath ( ) );

		files = dir.listFiles ( );
		// Entries that are neither directories nor regular files are skipped.
		for ( int i=0; i < files.length; i++ ) {
			if ( files[ i ].isDirectory ( ) ) {
				zipDir ( files[ i ] );
			} else if ( files[ i ].isFile ( ) ) {
				zipFile ( files[ i ] );
			}
		}
	}
	
	private void zipFile ( File file )
	                   throws Exception {
		int len;
		FileInputStream fis;
		BufferedInputStream bis;
		String entryName=file.getPath ( );

		if ( prefix != null )
			entryName = entryName.replaceFirst ( "^"+Pattern.quote ( prefix ), "" );

		// If file has already been included, skip it
		if ( paths.contains ( file.getCanonicalPath ( ) ) )
			return;
		paths.add ( file.getCanonicalPath ( ) );
		
		fis = new FileInputStream ( file.getPath ( ) );
		bis = new BufferedInputStream ( fis );
		try {
			// Each putNextEntry ends the previous entry, so no explicit closeEntry is needed.
			zout.putNextEntry ( new ZipEntry ( entryName ) );
			byte[] buffer=new byte[ BUFFSIZE ];
			// read returns -1 at end of file, and only len bytes of the buffer are written each
			// time.
			while ( ( len=bis.read ( buffer, 0, BUFFSIZE ) ) > -1 ) {
					zout.write ( buffer, 0, len );
			}
		} finally {
			bis.close ( );
			fis.close ( );
		}
	}
	
	
	/**
	 * @param args directory to pack and zip file name
	 */
	public static void main ( String[] args )
	                    throws Exception {
		ZipManager zfm = new ZipManager ( );

		if ( args.length != 2 ) {
			System.out.println ( "2 args required. Dir to pack and Zip file." );
			return;
		}

		zfm.create ( args[ 0 ], args[ 1 ] );
	}
}
