package es.cyrirex.it.gol;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * This class manages database connections.
 *
 */
public class DBChannel {
	/** Sets debug level */
	public static int testLevel=0;

	/** Default driver as fully qualified name */
	private static final String defaultDriver = "org.postgresql.Driver";

	/** Default db type name */
	private static final String defaultType = "postgresql";

	/** Driver full java package name */
	private String driver;

	/** The db type name. It must match driver's type */  
	private String type;

	/** The db host name */
	private String host;

	/** Host port */
	private String port;

	/** The db name */
	private String name;

	/** db login */
	private String login;
	
	/** db password, if any */
	private String password;

	/** JDBC connection */
	private Connection connection;

	/**
	 * Builder for class <code>DBChannel</code>.
	 * Uses the default driver and db type.
	 */
	public DBChannel ( ) {
		flushFields ( );
	}

	/**
	 * Builder for class <code>DBChannel</code>.
	 * Assign null or empty string to driver or type
	 * to use default values.
	 * @see #DBChannel() DBChannel
	 * 
	 * @param driver driver java fully qualified name
	 * @param type db type
	 * @param host host name or IP address db is located
	 * @param port host port
	 * @param name db name
	 * @param login db login
	 * @param password db password
	 */
	public DBChannel ( String driver, String type, String host, String port,
	                   String name, String login, String password ) {
		// Defaults are set first, so a null or empty driver or type passed here keeps the
		// PostgreSQL defaults.
		this ( );
		setData ( driver, type, host, port, name, login, password );
	}

	
	/**
	 * Assigns database parameters to new values. This method is to be used
	 * only before calling <code>open</code> method.
	 * Assign null or empty string to driver or type
	 * to keep their current values.
	 *  
	 * @param d driver
	 * @param t db type
	 * @param h host
	 * @param p port
	 * @param n db name
	 * @param l login
	 * @param pw password
	 * @see #open() open
	 */
	public void setData ( String d, String t, String h, String p, String n, String l, String pw ) {
		// A null or empty driver or type keeps the current value, while host, port, name, login
		// and password are always overwritten, even with null.
		if ( d != null && ! "".equals ( d ) )
			driver = d;
		if ( t != null && ! "".equals ( t ) )
			type = t;
		host = h;
		port = p;
		name = n;
		login = l;
		password = pw;
	}

	/**
	 * Opens a JDBC connection.
	 * 
	 * @throws Exception upon driver class failure, classnot found, or
	 * null values for type, host, name or login
	 * 
	 */
	public void open ( ) throws Exception {
		Class cla;
		String url;
		String urlName;
		
		// An open connection is reused as is, so new values from setData take effect only after
		// close.
		if ( connection != null ) return;
		if ( driver == null || "".equals ( driver ) )
			throw new Exception ( "Driver type is null." );
		if ( type == null || "".equals ( type ) )
			throw new Exception ( "DB type is null." );
		if ( host == null || "".equals ( host ) )
			throw new Exception ( "DB Host is null." );
		if ( name == null || "".equals ( name ) )
			throw new Exception ( "DB Name is null." );
		if ( login == null || "".equals ( login ) )
			throw new Exception ( "DB Login is null." );

		url = "jdbc:" + type + "://" + host ;
		urlName = name;
		if ( port != null && ! "".equals ( port ) )
			url += ":" + port;
		url = url + "/" + urlName;

		// Loading the driver class lets it register itself with DriverManager before getConnection
		// is called.
		cla = Class.forName ( driver );
		cla.newInstance ( );

		if ( testLevel != 0 ) {
			System.out.println ( "[DBChannel] urlName=" + url );
			System.out.println ( "[DBChannel] login=" + login );
			// Only whether a password is set is printed, never its value.
			System.out.println ( "[DBChannel] password=" + ( password == null ? null : "****" ) );
		}

		connection = DriverManager.getConnection ( url, login, password );
	}

	/**
	 * Returns the JDBC driver being used.
	 * @return Driver being used
	 */
	public String getDriver ( ) {
		return ( driver );
	}

	/**
	 * Returns the type of db being used.
	 * @return type of database being used
	 */
	public String getType ( ) {
		return ( type );
	}

	/**
	 * Returns the DB host name.
	 * @return DB host name 
	 */
	public String getHost ( ) {
		return ( host );
	}

	/**
	 * Returns the host port being used.
	 * @return Host port 
	 */
	public String getPort ( ) {
		return ( port );
	}

	/**
	 * Returns the DB name.
	 * @return name of database 
	 */
	public String getName ( ) {
		return ( name );
	}

	/**
	 * Returns the DB login. 
	 * @return db login 
	 */
	public String getLogin ( ) {
		return ( login );
	}

	/**
	 * Returns the JDBC connection currently open to db.
	 * @return JDBC channel 
	 */
	public Connection getConnection ( ) {
		return ( connection );
	}

	/**
	 * Closes db connection. After a close, the DB object can be recycled via
	 * an open.
	 * 
	 * @throws SQLException upon transmission failure
	 */
	public void close ( ) throws SQLException {
		if ( connection != null )
			connection.close ( );
		// Clearing the reference lets a later open build a new connection with the current
		// settings.
		connection = null;
	}

	/**
	 * Called by the gc upon object finalization. It will close db connection
	 * @throws SQLException upon transmission failure
	 */
	protected void finalize ( ) throws SQLException {
		close ( );
	}

	/**
	 * Initializes fields to their default values
	 */
	protected void flushFields ( ) {
		// Restores the default driver and type and drops any connection reference without closing
		// it.
		driver = DBChannel.defaultDriver;
		type = DBChannel.defaultType;
		host = null;
		port = null;
		name = null;
		login = null;
		password = null;
		connection = null;
	}

	/**
	 * Sets the debug level for this class.
	 * 
	 * @param l Debug level
	 */
	public static void setTestLevel ( int l ) {
		DBChannel.testLevel = l;
	}

}
