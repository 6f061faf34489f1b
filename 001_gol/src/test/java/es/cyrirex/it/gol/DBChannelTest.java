/*
 * Opens a connection to a PostgreSQL database whose host, port, name, login and password come from
 * the gol.db.* system properties, so the tests need that server running. It also checks that
 * opening without host, name or login fails with a message naming the missing value.
 */
package es.cyrirex.it.gol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.ResultSet;

import org.junit.Test;

/**
 * Reaches the PostgreSQL database named by the gol.db.* settings, on this machine.
 */
public class DBChannelTest {

	static DBChannel channel() {
		return new DBChannel(null, null, System.getProperty("gol.db.host"), System.getProperty("gol.db.port"),
				System.getProperty("gol.db.name"), System.getProperty("gol.db.login"), System.getProperty("gol.db.password"));
	}

	@Test
	public void opensRunsAQueryAndCloses() throws Exception {
		DBChannel db = channel();
		db.open();
		// 6 * 7 checks that the server really evaluates the query.
		try (ResultSet rs = db.getConnection().createStatement().executeQuery("SELECT current_database(), 6 * 7")) {
			rs.next();
			assertEquals(System.getProperty("gol.db.name"), rs.getString(1));
			assertEquals(42, rs.getInt(2));
		}
		// After close the connection reads null, and a second close must not throw.
		db.close();
		assertEquals(null, db.getConnection());
		db.close();
	}

	@Test
	public void openRefusesAMissingHostNameOrLogin() throws Exception {
		// Each row holds host, name, login and the expected message; an empty name is refused like
		// a null one.
		String[][] missing = { { null, "n", "l", "DB Host is null." }, { "h", "", "l", "DB Name is null." },
				{ "h", "n", null, "DB Login is null." } };
		for (String[] m : missing) {
			DBChannel db = new DBChannel();
			db.setData(null, null, m[0], null, m[1], m[2], null);
			try {
				db.open();
				fail("opened without " + m[3]);
			} catch (Exception e) {
				assertEquals(m[3], e.getMessage());
			}
		}
	}
}
