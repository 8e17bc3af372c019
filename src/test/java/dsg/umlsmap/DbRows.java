/*
 * Helpers shared by the database tests, all going through one JDBC connection that is opened on
 * first use and kept open for the rest of the run. Tests call clear before and after their work so
 * rows whose cui begins with CT do not leak into other tests. map builds mrconso_map rows, sql
 * runs any parameterized update, and stdout captures what a piece of code prints.
 */
package dsg.umlsmap;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;

/** Made-up rows for the tests (cui CT...), in the database that db/setup.sh makes. */
class DbRows {

	private static Connection con;

	static Connection connection() throws Exception {
		if (con == null)
			con = new MySqlConnection("localhost", 3306, "umls_2004aa", "umls_user", "CHANGE_ME").getConnection();
		return con;
	}

	static void sql(String sql, String... values) throws Exception {
		PreparedStatement stmt = connection().prepareStatement(sql);
		// JDBC parameters are 1-based, so values[0] binds the first ?.
		for (int i = 0; i < values.length; i++) stmt.setString(i + 1, values[i]);
		stmt.executeUpdate();
		stmt.close();
	}

	/**
	 * Table names cannot be bound as parameters, so they are concatenated; only the CT% pattern is
	 * bound.
	 */
	static void clear() throws Exception {
		for (String table : new String[] {"mrconso", "mrconso_map", "cui_names", "mrsty"})
			sql("DELETE FROM " + table + " WHERE cui LIKE ?", "CT%");
	}

	/**
	 * The lui is built from the cui by replacing its first letter with L, so CT000001 gives
	 * LT000001.
	 */
	static void map(String cui, String str, String trans, String dsgSuppress) throws Exception {
		sql("INSERT INTO mrconso_map (cui, str, trans, lui, suppress, dsg_suppress) VALUES (?, ?, ?, ?, 'N', ?)",
				cui, str, trans, "L" + cui.substring(1), dsgSuppress);
	}

	/**
	 * System.out is restored in finally even if run throws; the autoflushing PrintStream leaves
	 * all printed text in buf.
	 */
	static String stdout(Runnable run) {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			run.run();
		} finally {
			System.setOut(out);
		}
		return buf.toString();
	}
}
