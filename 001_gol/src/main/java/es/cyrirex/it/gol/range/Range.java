package es.cyrirex.it.gol.range;

/**
 * Data class to handle long ranges
 * 
 */
public class Range {
	
	public static int testLevel = 0;
	
	// Definicion de caracteres que indican los limites y el separador
	private static final char START_CHAR     = '[';
	private static final char END_CHAR       = ']';
	private static final char DELIMITER_CHAR = '-';
	
	// El rango mas corto posible sera de la forma: 
	// [x-] o [-x] y por tanto tendra como minimo 4 caracteres
	private static final int MIN_CHARS = 4;
	
	// Modificar los valores iniciales siguientes no tendra ningún efecto
	protected Long lowerLimit = null;
	protected Long upperLimit = null;
	
	/**
	 * Creates a range from a string in the format [limitLower-limitUpper]
	 * e.g., [0-9]
	 * @param range String range limited
	 * @throws IllegalArgumentException if range has a wrong format.
	 */
	public Range(String range) {
		// Validation happens first, so the index-based parsing below can assume a bracketed form
		// with exactly one '-'.
		if (!Range.isValidRange(range))
			throw new IllegalArgumentException("Invalid range format");
		
		this.lowerLimit = null;
		this.upperLimit = null;
		
		// At least one limit is always present, because "[-]" is shorter than MIN_CHARS and is
		// rejected.
		if (Range.hasLowerLimit(range)) 
			this.lowerLimit = new Long(Range.getLowerLimit(range)); 
		
		if (Range.hasUpperLimit(range))
			this.upperLimit = new Long(Range.getUpperLimit(range));
	}
	
	public String toString() {
		String result = "";
		
		result += Range.START_CHAR;
		if (hasLowerLimit()) 
			result += getLowerLimit();
		result += Range.DELIMITER_CHAR;
		if (hasUpperLimit())
			result += getUpperLimit();
		result += Range.END_CHAR;
		
		return result;
	}
	
	// Methods
	public boolean hasLowerLimit() {
		return (this.lowerLimit != null);
	}
	
	public boolean hasUpperLimit() {
		return (this.upperLimit != null);
	}
	
	/**
	 * Exception thrown is the range has no lower limit.
	 * Use hasLowerLimit() to avoid the exception.
	 * @return long containing the range lower limit
	 */
	public long getLowerLimit() {
		if (!hasLowerLimit()) 
			throw new RangeException("Range does not have lower limit");
		return this.lowerLimit.longValue();
	}
	
	/**
	 * Exception thrown is the range has no upper limit.
	 * Use hasUpperLimit() to avoid the exception.
	 * @return long containing the range upper limit
	 */
	public long getUpperLimit() {
		if (!hasUpperLimit())
			throw new RangeException("Range does not have upper limit");
		return this.upperLimit.longValue();
	}
	
	/**
	 * Check if a value is in the Range.
	 */
	public boolean isInRange(long val) {
		// The final branch relies on the constructor rule that at least one limit is always set.
		// Both limits are inclusive.
		if ((this.lowerLimit != null) && (this.upperLimit != null))
			return ((val >= this.lowerLimit.longValue()) && 
					(val <= this.upperLimit.longValue()));
		else 
		if (this.lowerLimit != null)
			return (val >= this.lowerLimit.longValue());
		else /* Range Limits: [-x] */
			return (val <= this.upperLimit.longValue());
	}
	
	/**
	 * Retrieves the lower limit.
	 * @param range String with range
	 * @return long containing the range lower limit.
	 * @throws IllegalArgumentException if range has no lower limit.
	 */
	protected static long getLowerLimit(String range) {
		long res = 0;
		if (!hasLowerLimit(range))
			throw new IllegalArgumentException("Range does not have lower limit");
		// For "[1001-2000]" this reads the text between index 1 and the '-' at index 5, which is
		// "1001". Too many digits for a long make parseLong throw NumberFormatException.
		res = Long.parseLong(range.substring(1, range.indexOf(DELIMITER_CHAR)));
		return res;
	}
	
	/**
	 * Retrieves the upper limit.
	 * @param range String with range
	 * @return long containing the range upper limit.
	 * @throws IllegalArgumentException if range has no upper limit.
	 */
	protected static long getUpperLimit(String range) {
		long res = 0;
		if (!hasUpperLimit(range))
			throw new IllegalArgumentException("Range does not have upper limit");
		// For "[1001-2000]" this reads from index 6 up to the closing ']', which is "2000".
		res = Long.parseLong(range.substring(range.indexOf(DELIMITER_CHAR)+1,range.length()-1));
		return res;
	}
	
	/**
	 * Checks if string has lower limit
	 * @param range String with range
	 * @return boolean - true if has lower limit
	 */
	protected static boolean hasLowerLimit(String range) {
		// A '-' right after '[' means the form "[-x]", which has no lower limit.
		return (range.charAt(1) != DELIMITER_CHAR);
	}
	
	/**
	 * Checks if string has upper limit
	 * @param range String with range
	 * @return boolean - true if has upper limit
	 */
	protected static boolean hasUpperLimit(String range) {
		// A '-' right before ']' means the form "[x-]", which has no upper limit.
		return (range.charAt(range.length()-2) != DELIMITER_CHAR);
	}

	/**
	 * Checks if a string has a valid range format.
	 * @param range String with range.
	 * @return boolean - true if it is a valid range format.
	 */
	private static boolean isValidRange(String range) {
		boolean delimiterFound = false;
		// The length test runs before chars[0] is read, so short or empty input returns false
		// without an index error.
		char [] chars = range.toCharArray();
		
		// Primer comprobacion, si el rango es demasiado corto o el primer 
		// o ultimo caracter no coincide con el indicador debemos indicar
		// un valor false
		if ( ( range.length() < Range.MIN_CHARS )     ||
			 ( chars[0] != START_CHAR   )             ||
			 ( chars[chars.length-1] != END_CHAR ) ) {
			return false;
		}
		
		// Only digits and a single '-' are allowed, so negative limits cannot be written.
		for (int i = 1; i<(chars.length-1); i++) 
		{
			// Solo aceptamos digitos o caracteres delimitadores
			// para comprobar que el rango es elegible
			if ( !Character.isDigit(chars[i]) &&
			     (chars[i] != DELIMITER_CHAR) ) 
			{
				return false;
			}

			// Solo aceptamos el caracter delimitador 1 vez en
			// todo el rango
			if (chars[i] == DELIMITER_CHAR) 
			{
				if (!delimiterFound) 
				{
					delimiterFound = true;
				} 
				else 
				{
					return false;
				}
			}
		}
		// El delimitador es obligatorio
		return delimiterFound;
	}
	
	// Tests
	
	/**
	 * Test method
	 * @param args
	 */
	public static void main(String[] args) {
		// Expected output is true/false/false for 500 and 1000, and false/false/true for 2500.
		Range range1 = new Range("[-1000]");
		Range range2 = new Range("[1001-2000]");
		Range range3 = new Range("[2001-]");

		System.out.println("Rango 1: ");
		if (range1.hasLowerLimit()) System.out.print(range1.getLowerLimit());
			System.out.print(" - ");
		if (range1.hasUpperLimit()) System.out.print(range1.getUpperLimit());
		System.out.println();
		
		System.out.println("Rango 2: ");
		if (range2.hasLowerLimit()) System.out.print(range2.getLowerLimit());
		System.out.print(" - ");
		if (range2.hasUpperLimit()) System.out.print(range2.getUpperLimit());
		System.out.println();
		
		System.out.println("Rango 3: ");
		if (range3.hasLowerLimit()) System.out.print(range3.getLowerLimit());
		System.out.print(" - ");
		if (range3.hasUpperLimit()) System.out.print(range3.getUpperLimit());
		System.out.println();
		
		System.out.println("500: "+range1.isInRange(500) + " " + 
										range2.isInRange(500)+ " " + 
										range3.isInRange(500));
		System.out.println("1000: "+range1.isInRange(1000) + " " + 
										range2.isInRange(1000)+ " " + 
										range3.isInRange(1000));
		System.out.println("2500: "+range1.isInRange(2500) + " " + 
										range2.isInRange(2500)+ " " + 
										range3.isInRange(2500));
	}

	/**
	 * Permite ajustar el test Level para este caso.
	 * 
	 * @param testLevel
	 *            valor a fijar
	 */
	public static void setTestLevel(int testLevel) {
		Range.testLevel = testLevel;
	}
}
