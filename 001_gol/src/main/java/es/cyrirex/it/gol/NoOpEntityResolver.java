package es.cyrirex.it.gol;

import java.io.StringBufferInputStream;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * This entity resolver does not resolve any url. In particular,
 * it returns an empty value for any resolution request,
 * meaning that no external entities will be procesed.
 */
public class NoOpEntityResolver implements EntityResolver {
	
	/**
	 * Every external entity resolves to empty input, so parsing never fetches external DTDs or
	 * files.
	 */
	public InputSource resolveEntity ( String publicId, String systemId ) {
		return ( new InputSource( new StringBufferInputStream ( "" ) ) );
	}
}
