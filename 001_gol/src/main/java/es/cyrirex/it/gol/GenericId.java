package es.cyrirex.it.gol;

/**
 * This class manages generic ids. Ids are usually ids associated with persistend storage.
 * However, their actual implementation could be different.
 *
 */
public class GenericId {
	/** Sets debug level */
	public static int testLevel=0;

	/** Internal value */
	private String internalId;
	
	
	// BUILDERS
	
	/**
	 * Builder that takes an integer as the ID parameter.
	 * 
	 * @param id
	 */
	public GenericId ( int id ) {
		// Numbers are stored as decimal strings, so new GenericId(20) and new GenericId("20")
		// compare equal.
		internalId = Integer.toString ( id );
	}

	/**
	 * Builder that takes a long integer as the ID parameter.
	 * 
	 * @param id
	 */
	public GenericId ( long id ) {
		internalId = Long.toString ( id );
	}

	/**
	 * Builder that takes a string as the ID parameter.
	 * Note that a string used as ID's may actually not be an
	 * human readable one since it is USUALLY used to store
	 * an ASCII text containing a numeric value.
	 * 
	 * @param id
	 */
	public GenericId ( String id ) {
		// The string is kept as given. A non-numeric value works with the string methods, but
		// getIntValue and getLongValue throw on it.
		internalId = id;
	}

	// PUBLIC METHODS

	/**
	 * Returns the ID value as an integer.  
	 * 
	 * @return ID value
	 * @throws NumberFormatException if string cannot be translated to numeric value 
	 */
	public int getIntValue ( ) throws NumberFormatException {
		int aValue;
		
		// "450" gives 450. A value beyond int range, such as 3000000000 from the long builder,
		// throws NumberFormatException here, while getLongValue still works.
		aValue = Integer.parseInt ( internalId );
		return ( aValue );
	}

	/**
	 * Returns the ID value as a long integer.  
	 * 
	 * @return ID value
	 * @throws NumberFormatException if string cannot be translated to numeric value 
	 */
	public long getLongValue ( ) throws NumberFormatException  {
		long aValue;
		
		aValue = Long.parseLong ( internalId );
		return ( aValue );
	}

	/**
	 * Returns the ID value as String.  
	 * 
	 * @return ID value
	 */
	public String getStringValue ( ) {
		return ( internalId );
	}

	/**
	 * Returns the result of comparing this object with the one passed as parameter.
	 * 
	 * @param gId Generic Id to compare
	 * @return true if both ids have the same value
	 */
	public boolean equalsTo ( GenericId gId ) {
		// Equality is by string form, so "020" and "20" are not equal even though they are
		// numerically the same.
		return ( getStringValue ( ).compareTo ( gId.getStringValue ( ) ) == 0 );
	}

	/**
	 * Returns the result of comparing this object with the one passed as parameter.
	 * 
	 * @param gId Generic Id to compare
	 * @return the value 0 if the argument is a string lexicographically equal to
	 * this string; a value less than 0 if the argument is a string lexicographically
	 * greater than this string; and a value greater than 0 if the argument is a
	 * string lexicographically less than this string.
	 */
	public int compareTo ( GenericId gId ) {
		// The ordering is lexicographic, not numeric: "450" against "20" is positive because '4' >
		// '2', but "100" against "20" is negative.
		return ( getStringValue ( ).compareTo ( gId.getStringValue ( ) ) );
	}

	/**
	 * Runs a test case.
	 * @param args Input not used.
	 */
	public static void main ( String[] args ) {
		// This mixes the string and int builders to show that both convert to all three forms.
		GenericId id1 = new GenericId ( "450" );
		GenericId id2 = new GenericId ( 20 );

		System.out.println ( "GenericId 1:" );
		System.out.println ( "	Long:  " + id1.getLongValue ( ) );
		System.out.println ( "	Int:   " + id1.getIntValue ( ) );
		System.out.println ( "	String:" + id1.getStringValue ( ) );
		System.out.println ( "GenericId 2:" );
		System.out.println ( "	Long:  " + id2.getLongValue ( ) );
		System.out.println ( "	Int:   " + id2.getIntValue ( ) );
		System.out.println ( "	String:" + id2.getStringValue ( ) );

		System.out.println ( "\n\nIgualdad: "+id1.equalsTo ( id2 ) );
		System.out.println ( "comparacion: "+id1.compareTo ( id2 ) );
	}

	/**
	 * Sets the debug level for this class.
	 * 
	 * @param l Debug level
	 */
	public static void setTestLevel ( int l ) {
		GenericId.testLevel = l;
	}

}
