/*
 * Runs the loader over two made-up mrconso rows and checks that each yields exactly four
 * mrconso_map rows, one each for the orig, norm, stop and stem forms. Running the loader a second
 * time must leave the same rows, with none added twice.
 */
package dsg.umlsmap;

import static org.junit.Assert.assertEquals;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MrconsoMapLoaderTest {

	@Before
	public void rows() throws Exception {
		DbRows.clear();
		DbRows.sql("INSERT INTO mrconso (cui, lui, str, suppress) VALUES ('CT000020', 'LT000020', ?, 'N')", "Zebra Stripes, NOS");
		DbRows.sql("INSERT INTO mrconso (cui, lui, str, suppress) VALUES ('CT000021', 'LT000021', ?, 'N')", "Zebras");
	}

	@After
	public void clear() throws Exception {
		DbRows.clear();
	}

	private List<String> mapRows() throws Exception {
		// The pattern keeps only the two test concepts, and ordering by cui then trans makes the
		// list comparable as a string.
		PreparedStatement stmt = DbRows.connection().prepareStatement("SELECT cui, trans, str FROM mrconso_map WHERE cui LIKE ? ORDER BY cui, trans");
		stmt.setString(1, "CT00002%");
		ResultSet rs = stmt.executeQuery();
		List<String> rows = new ArrayList<String>();
		while (rs.next()) rows.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3));
		stmt.close();
		return rows;
	}

	@Test
	public void fourRowsASourceRowAndNoneTwice() throws Exception {
		MrconsoMapLoader.main(new String[0]);
		List<String> rows = mapRows();
		// "Zebra Stripes, NOS" normalizes to lowercase sorted words without the comma, loses "nos"
		// as a stop word, then stems "stripes" to "stripe"; "Zebras" keeps its word when stopping
		// and stems to "zebra".
		assertEquals("[CT000020 norm nos stripes zebra, CT000020 orig Zebra Stripes, NOS, "
				+ "CT000020 stem stripe zebra, CT000020 stop stripes zebra, "
				+ "CT000021 norm zebras, CT000021 orig Zebras, CT000021 stem zebra, CT000021 stop zebras]",
				rows.toString());
		MrconsoMapLoader.main(new String[0]);
		assertEquals(rows, mapRows());
	}
}
