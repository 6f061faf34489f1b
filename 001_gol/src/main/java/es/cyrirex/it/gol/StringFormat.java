package es.cyrirex.it.gol;

import java.util.Locale;

/**
 * This class is a transformation utility. It takes a regular string and
 * transform it to other string variant.
 *
 */
public class StringFormat {
	/** Sets debug level */
	public static int testLevel=0;

	/**
	 * Returns the same string but using HTML escape sequences
	 * instead of symbols like &lt;, &gt;, etc.
	 * 
	 * @param text String to be translated
	 * @return Same string except conversion symbols as escape sequences
	 */
	static public String toHTMLString ( String text ) {
		StringBuffer output = new StringBuffer ( "" );
		char c;
		
		// A null text yields an empty string.
		for ( int i=0; text != null && i < text.length ( ); i++ ) {
			c = text.charAt ( i );
			// Each character is looked up in the source and appended to a separate buffer, so an
			// "&" added by an escape is never escaped again.
			if ( c == '\'' )
				output.append ( "&#39;" );
			else if ( c == '\"' )
				output.append ( "&#34;" );
			else if ( c == '<' )
				output.append ( "&lt;" );
			else if ( c == '>' )
				output.append ( "&gt;" );
			else if ( c == '&' )
				output.append ( "&amp;" );
			else
				output.append ( c );
		}
	  
	    return( output.toString( ) );
	}

	/**
	 * Takes a string ans removes control characters that are not allowed in XML documents.
	 * 
	 * @param input The input string 
	 * @return The same string with each illegal character replaced with ? 
	 */
	public static String toXMLString( String input ) {
		// The input must not be null, because the StringBuffer constructor rejects null.
		StringBuffer array = new StringBuffer ( input );
		
		for ( int i=0; i < array.length ( ); i++ ) {
			// These are the characters XML 1.0 allows: tab, LF, CR, 0x20–0xD7FF and 0xE000–0xFFFD.
			// Characters above 0xFFFF arrive as surrogate pairs.
			if ( ( array.charAt ( i ) >= 0x20 && array.charAt ( i ) <= 0xD7FF )
					|| ( array.charAt ( i ) >= 0xE000 && array.charAt ( i ) <= 0xFFFD )
					|| ( array.charAt ( i ) == 0x9 )
					|| ( array.charAt ( i ) == 0xA )
					|| ( array.charAt ( i ) == 0xD ) ) {
			}
			else if ( Character.isHighSurrogate ( array.charAt ( i ) ) && i + 1 < array.length ( )
					&& Character.isLowSurrogate ( array.charAt ( i + 1 ) ) ) {
				// A well-formed high/low surrogate pair is kept, and its low half is skipped so
				// that it is not treated as a lone surrogate.
				i++;
			}
			else {
				// The replacement is one character for one, so the length and the loop index stay
				// valid. A lone surrogate or a control such as 0x0 becomes "?".
				array = array.replace ( i, i+1, "?" );
			}
		}
		return ( new String ( array ) );
	}
	
	/**
	 * This method decides whether a string contains only characters that can be 
	 * published in an XML document.
	 * 
	 * @param input Bytes to check
	 * @return true if bytes represent legal characters, false otherwise
	 */
	public static boolean isLegalXML (byte[] input) {
		for ( int i = 0; i < input.length; i++ ) {
			// Each byte is tested on its own. Tab, LF, CR and any unsigned value of 0x20 or more
			// pass, any other byte returns false, and an empty array gives true.
			if ( ( ( input[i] & 0xFF ) >= 0x20 && ( input[i] & 0xFF ) <= 0xD7FF )
					|| ( input[i] >= 0xE000 && input[i] <= 0xFFFD )
					|| ( input[i] == 0x9 )
					|| ( input[i] == 0xA )
					|| ( input[i] == 0xD ) ) {
			} else {
				return ( false );
			}
		}
		return ( true );
	}
	
	/**
	 * Checks whether the string passed as a parameter is null, empty or whitespace.
	 * 
	 * @param input
	 * @return empty string if input is null, null if input is empty or whitespace,
	 * the string trimmed otherwise
	 */
	public static String nonEmpty ( String input ) {
		// Null maps to "" but blank maps to null: null gives "", "  " gives null, and " ab " gives
		// "ab".
		if ( input == null )
			return ( "" );
		input = input.trim ( );
		if ( input.equals ( "" ) )
			input = null;
		return ( input );
	}
	
	/**
	 * Removes accents, umlaut, and other mark up in vowels
	 * 
	 * @param input
	 * @return the input in lower case without those marks
	 */
	public static String removeAccents ( String input ) {
		// Lowering case first means uppercase letters such as 'Á' become 'á' and are then replaced
		// too. The result is always lower case, and unlisted characters stay as they are.
		return ( input.toLowerCase ( )
				.replace ( '\u00E1', 'a' ).replace ( '\u00E1', 'a' ).replace ( '\u00E9', 'e' ).replace ( '\u00ED', 'i' ) // 00E0-00EF
				.replace ( '\u00F3', 'o' ).replace ( '\u00FA', 'u' ).replace ( '\u00FD', 'y' ).replace ( '\u00E0', 'a' )
				.replace ( '\u00E8', 'e' ).replace ( '\u00EC', 'i' ).replace ( '\u00F2', 'o' ).replace ( '\u00F9', 'u' )
				.replace ( '\u00E2', 'a' ).replace ( '\u00EA', 'e' ).replace ( '\u00EE', 'i' ).replace ( '\u00F4', 'o' )
				.replace ( '\u00FB', 'u' ).replace ( '\u00E4', 'a' ).replace ( '\u00EB', 'e' ).replace ( '\u00EF', 'i' )
				.replace ( '\u00F6', 'o' ).replace ( '\u00FC', 'u' ).replace ( '\u00DF', 's' ).replace ( '\u00E3', 'a' )
				.replace ( '\u00E7', 'c' ).replace ( '\u00F0', 'd' ).replace ( '\u00F1', 'n' ).replace ( '\u00F5', 'o' )
				.replace ( '\u00FE', 't' ).replace ( '\u00E5', 'a' ).replace ( '\u00E6', 'e' ).replace ( '\u00F8', 'o' ) );
	}

	/**
	 * Sets the debug level for this class.
	 * 
	 * @param l Debug level
	 */
	public static void setTestLevel ( int l ) {
		StringFormat.testLevel = l;
	}

	public static void main ( String[] args ) throws Exception {
		String input="aeiouáéíóúÁÉÍÓÚñÑaeiou"; // 00E0-00EF c0-df
		String output;
		Locale locale;
		
		
		locale = Locale.getDefault ( );	
		System.out.println ( "DCountry="+locale.getDisplayCountry ( ) );
		System.out.println ( "DLanguage="+locale.getDisplayLanguage ( ) );
		System.out.println ( "DName="+locale.getDisplayName ( ) );
		System.out.println ( "Country="+locale.getCountry ( ) );
		System.out.println ( "Language="+locale.getLanguage ( ) );
		
		System.out.println ( "Value(á)="+Character.getNumericValue ( 'á' ) );
		System.out.println ( "Value(é)="+Character.getNumericValue ( 'é' ) );
		System.out.println ( "Value(í)="+Character.getNumericValue ( 'í' ) );
		System.out.println ( "Value(ó)="+Character.getNumericValue ( 'ó' ) );
		System.out.println ( "Value(ú)="+Character.getNumericValue ( 'ú' ) );
		System.out.println ( "Value(Á)="+Character.getNumericValue ( 'Á' ) );
		System.out.println ( "Value(É)="+Character.getNumericValue ( 'É' ) );
		System.out.println ( "Value(Í)="+Character.getNumericValue ( 'Í' ) );
		System.out.println ( "Value(Ó)="+Character.getNumericValue ( 'Ó' ) );
		System.out.println ( "Value(Ú)="+Character.getNumericValue ( 'Ú' ) );
		System.out.println ( "Value(ñ)="+Character.getNumericValue ( 'ñ' ) );
		System.out.println ( "Value(Ñ)="+Character.getNumericValue ( 'Ñ' ) );
		
		System.out.println ( "Before: "+input );
		output = removeAccents ( input );
		System.out.println ( "After: "+output );
	}	
}
