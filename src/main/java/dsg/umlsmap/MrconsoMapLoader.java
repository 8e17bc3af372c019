/*
 * Copies every row of the mrconso table into mrconso_map four times, once per transformation
 * level: the original str, its normalized form, that form with stop words removed, and that result
 * stemmed. Rows are read through one connection and written through a second. All four rows for a
 * source row go out in one multi-row INSERT. Duplicate-key errors are skipped; any other error
 * stops the load, closes both connections and exits with status 1.
 */
package dsg.umlsmap;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class MrconsoMapLoader {
	
	public static void main(String [] args) {
		MySqlConnection mycon1 = null, mycon2 = null;
		boolean failed = false;
		try {
			StringTransformer str_transformer = new StringTransformer();
			
			// ------------------------------------------
			mycon1 = new MySqlConnection("db-host.example", 3306, "umls_2004aa",
					 "db_user", "PASSWORD_PLACEHOLDER");

			PreparedStatement stmt1 = mycon1.getConnection().prepareStatement("SELECT cui, str, lui, suppress FROM mrconso");		
			// ------------------------------------------
			mycon2 = new MySqlConnection("db-host.example", 3306, "umls_2004aa",
					 "db_user", "PASSWORD_PLACEHOLDER");

			PreparedStatement prep_insert_stmt = mycon2.getConnection()
					.prepareStatement("INSERT INTO mrconso_map (cui, str, trans, lui, suppress) VALUES " +
								"(?, ?, 'orig', ?, ?), " +
								"(?, ?, 'norm', ?, ?), " +
								"(?, ?, 'stop', ?, ?), " +
								"(?, ?, 'stem', ?, ?)");
			// ------------------------------------------
			ResultSet rs1 = stmt1.executeQuery();
			
			// Jumping to the last row makes getRow report the total row count; beforeFirst then
			// rewinds so the loop's first next() lands on row one.
			rs1.last(); // move to last row
			System.out.println("must process "+rs1.getRow()+" rows"); // stdout
			rs1.beforeFirst(); // move before the first row
			int count = 0;
			while (rs1.next()) {
				String cui = rs1.getString("cui");
				String str = rs1.getString("str");
				String suppress = rs1.getString("suppress");
				String lui = rs1.getString("lui");
				
				// ************ perform different levels of string transformation: ************ //
				String orig = str;
				// Each stage takes the previous stage's output, so stem works on the normalized,
				// stop-word-stripped text, not on the raw string.
				String norm = str_transformer.normalize(orig);
				String stop = str_transformer.removeStopWords(norm);
				String stem = str_transformer.stem(stop);
				// ************ insert: ************ //
				try {
					prep_insert_stmt.setString(1, cui);
					prep_insert_stmt.setString(2, orig);
					prep_insert_stmt.setString(3, lui);
					prep_insert_stmt.setString(4, suppress);
					
					prep_insert_stmt.setString(5, cui);
					prep_insert_stmt.setString(6, norm);
					prep_insert_stmt.setString(7, lui);
					prep_insert_stmt.setString(8, suppress);
					
					prep_insert_stmt.setString(9, cui);
					prep_insert_stmt.setString(10, stop);
					prep_insert_stmt.setString(11, lui);
					prep_insert_stmt.setString(12, suppress);
					
					prep_insert_stmt.setString(13, cui);
					prep_insert_stmt.setString(14, stem);
					prep_insert_stmt.setString(15, lui);
					prep_insert_stmt.setString(16, suppress);
					
					prep_insert_stmt.executeUpdate();
				} catch (SQLException sqle) {
					// ignore duplicate entry exceptions
					if (!sqle.getMessage().startsWith("Duplicate entry")) {
						// Any error other than a duplicate key ends the whole load, and the
						// program exits with status 1.
						throw sqle;
					}
				}
				
				// The count includes rows whose insert was skipped as a duplicate, so the progress
				// line printed every 25,000 rows counts rows read, not rows inserted.
				count++;
				if (count % 25000 == 0)
					System.out.println(count + "\t" + new Date());
			} // end while
		} catch (Exception e) {
			e.printStackTrace();
			// The failure is only flagged here, because calling System.exit inside the catch would
			// skip the finally block that closes the connections.
			failed = true;
		} finally {
			// Closing the connections also closes their statements and result set.
			if (mycon1 != null) mycon1.close();
			if (mycon2 != null) mycon2.close();
		}
		if (failed) System.exit(1);
	}
	
}
