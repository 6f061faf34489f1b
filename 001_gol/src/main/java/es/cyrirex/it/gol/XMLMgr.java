package es.cyrirex.it.gol;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * This class manages XML files. It allows to import data form XML file or
 * URL, manipulate it, and export it.
 *
 */
public class XMLMgr {
	/** Sets debug level */
	public static int testLevel=0;

	private Document doc = null;
	private InputStream dataSrc = null;

	
	public XMLMgr() {
	}

	public Document getDoc ( ) {
		return doc;
	}

	public void setDoc ( Document d ) {
		this.doc = d;
	}

	public Element getRootElement ( ) {
		// A document must be parsed or set first, because doc starts as null.
		return ( doc.getRootElement ( ) );
	}
	
	/**
	 * Parses an XML file and stores its contents.
	 * 
	 * @param fileName
	 * @throws Exception
	 */
	public void parseFile ( String fileName ) throws Exception {
		File file = null;

		if ( fileName == null )
			throw new Exception ( "ParseFile: Received a null pointer as filename" );

		// Parse File
		file = new File ( fileName );
		// Checking here gives an error that names the missing file.
		if ( ! file.exists ( ) ) {
			throw new FileNotFoundException ( "File " + fileName + " not found." );
		}

		// parseDoc reads from this field, so the stream has to be set before it is called.
		dataSrc = new FileInputStream ( file );

		try {
			parseDoc ( );
		} finally {
			// The file stream is closed even when parsing fails.
			dataSrc.close ( );
		}
	}
	
	/**
	 * Parses an XML file directly from a URL.
	 * 
	 * @param urlName
	 * @throws Exception
	 */
	public void parseURL ( String urlName ) throws Exception {
		URL url = null;

		// Parse URL
		url = new URL ( urlName );
		// The URL scheme decides how the stream is opened, for example http or file.
		dataSrc = url.openStream ( );
		try {
			parseDoc ( );
		} finally {
			// Disconnect url data source
			dataSrc.close ( );
			dataSrc = null;
		}
	}
	
	/**
	 * Parses a given document for XML content.
	 * 
	 * @throws Exception
	 */
	public void parseDoc ( ) throws Exception {
		SAXBuilder builder = new SAXBuilder ( );

		// With entity expansion off and a resolver that returns empty input, DOCTYPE references
		// are never fetched.
		builder.setExpandEntities ( false );
		builder.setEntityResolver ( new NoOpEntityResolver ( ) );
		try {
			// doc is replaced only when the build succeeds, so a failed parse leaves the previous
			// document.
			doc = builder.build ( dataSrc );
		} catch ( JDOMException e ) {
			throw new Exception ( "Error while parsing XML file. "+e.getMessage ( ) );
		}

	}

	/**
	 * Dumps XML tree data to a flat file with default text format.
	 * 
	 * @param fileOut
	 * @throws Exception
	 */
	public void writeFile ( String fileOut ) throws Exception {
		FileOutputStream fOut = new FileOutputStream ( new File ( fileOut ) );

		try {
			write ( fOut );
			fOut.flush ( );
		} finally {
			fOut.close ( );
		}
	}

	/**
	 * Dumps XML tree data to a flat file with format given in fmt.
	 * 
	 * @param fileOut
	 * @param fmt
	 * @throws Exception
	 */
	public void writeFile ( String fileOut, Format fmt ) throws Exception {
		FileOutputStream fOut = new FileOutputStream ( new File ( fileOut ) );

		try {
			write ( fOut, fmt );
			fOut.flush ( );
		} finally {
			fOut.close ( );
		}
	}

	/**
	 * Dumps XML tree data to a file located at a given URL location.
	 * 
	 * @param urlOut
	 * @throws Exception
	 */
	public void writeURL ( String urlOut ) throws Exception {
		FileOutputStream fOut = new FileOutputStream ( new File ( new URI( urlOut ) ) );

		try {
			write ( fOut );
			fOut.flush ( );
		} finally {
			fOut.close ( );
		}
	}

	private void write ( FileOutputStream fOut ) throws Exception {
		write ( fOut, Format.getPrettyFormat ( ) );
	}

	private void write ( FileOutputStream fOut, Format fmt ) throws Exception {
		// This changes the given Format itself, so a caller's Format keeps the platform line
		// separator afterwards.
		fmt.setLineSeparator ( System.getProperty ( "line.separator" ) );
		new XMLOutputter( fmt ).output ( doc, fOut );
	}

	/**
	 * For test only.
	 * @param args command line arguments
	 */
	static public void main ( String[] args ) throws Exception {
		boolean url = false;
		String urlIn = null;
		String fileOut = null;
		XMLMgr xml = null;

		if ( args.length < 1 || args.length > 4 || ( args.length < 2 && "-url".equals ( args[0] ) ) ) {
			dumpManual ( );
			System.exit ( -1 );
		}

		xml = new XMLMgr ( );
		if ( "-url".equals ( args[0] ) ) {
			// OPTION is -url
			url = true;
			urlIn = args[1];
			if ( args.length > 2 )
				fileOut = args[2];
		} else {
			// OPTION is file
			urlIn = args[0];
			if ( args.length > 1 )
				fileOut = args[1];
		}

		if ( url ) {
			System.out.println ( "About to parse URL " + urlIn );
			xml.parseURL ( urlIn );
			System.out.println ( "URL correctly parsed." );
		} else {
			System.out.println ( "About to parse file " + urlIn );
			xml.parseFile ( urlIn );
			System.out.println ( "File correctly parsed." );
		}

		if ( fileOut != null ) {
			System.out.println ( "Dumping data to " + fileOut );
			xml.writeFile ( fileOut );
			System.out.println ( "Data correctly stored." );
		}
	}

	private static void dumpManual ( ) {
		System.out.println ( "XMLMgr [-url] fileIn [fileOut]" );
		System.out.println ( " The program parses a file or a URL and dumps it" );
		System.out.println ( " again if the fileOut parameter is given." );
	}

	/**
	 * Sets the debug level for this class.
	 * 
	 * @param l Debug level
	 */
	public static void setTestLevel ( int l ) {
		XMLMgr.testLevel = l;
	}
}
