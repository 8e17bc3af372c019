/*
 * Opens and holds one JDBC connection to a MySQL database. The constructor validates its arguments
 * and builds a URL that carries the user, the password and autoReconnect as query parameters. It
 * then loads the driver and connects, turning each failure into a MapperConfigException. Callers
 * take statements from getConnection and call close when done.
 */
package dsg.umlsmap;

import dsg.umlsmap.util.MapperConfigException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class MySqlConnection {
	
	private Connection con; // MySQL connection

	public MySqlConnection(String hostname, int port, String database, String username, String password)
	throws MapperConfigException {
		if ((hostname == null) || (hostname.trim().length() == 0)) throw new MapperConfigException("Invalid hostname: '" + hostname + "'");
		
		// determine MySQL server port
		if ((port < 0) || (port > 65535)) {
			System.out.println("Out of range port number: " + port + ", switch to default MySQL server port# 3306.");
			port = 3306;
		}
		
		if ((database == null) || (database.trim().length() == 0)) throw new MapperConfigException("Invalid database name: '" + database + "'");
		if ((username == null) || (username.trim().length() == 0)) throw new MapperConfigException("Invalid username: '" + username + "'");
		// Unlike the other fields, the password is not trimmed or checked for blanks, only for
		// null.
		if (password == null) throw new MapperConfigException("Password is null.");

		// create database connection:
		String url =
			"jdbc:mysql://" + hostname + ":" + port + "/" + database +
			"?user=" + username +
			"&password=" + password +
			"&autoReconnect=true";
		try {
			(Class.forName("com.mysql.jdbc.Driver")).newInstance();
			con = DriverManager.getConnection(url);
			System.err.println("successful connection to " + database + ": " + con.getMetaData().getUserName());
			
		} catch (InstantiationException e) {
			// All four catches rethrow the same wrapped exception and keep the original as its
			// cause.
			throw new MapperConfigException("Error creating database conncetion: " + e.getMessage(), e);
		} catch (IllegalAccessException e) {
			throw new MapperConfigException("Error creating database conncetion: " + e.getMessage(), e);
		} catch (ClassNotFoundException e) {
			throw new MapperConfigException("Error creating database conncetion: " + e.getMessage(), e);
		} catch (SQLException e) {
			throw new MapperConfigException("Error creating database conncetion: " + e.getMessage(), e);
		}
	}
	
	public Connection getConnection() {
		return con;
	}
	
	public void close() {
		try {
			if (con != null) {
				// Nulling the field makes a repeated close a no-op, and getConnection returns null
				// afterwards.
				con.close(); con = null;
			}
		} catch (SQLException e) {
			// exception generated during closing
			System.err.println("Error closing database connection: " + e.getMessage());
			e.printStackTrace();
		}
	}

} // end class
