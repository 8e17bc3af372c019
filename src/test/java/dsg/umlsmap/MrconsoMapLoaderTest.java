package dsg.umlsmap;

import static org.junit.Assert.assertEquals;

import java.sql.ResultSet;
import java.sql.Statement;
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
		Statement stmt = new MySqlConnection("localhost", 3306, "umls_2004aa", "umls_user", "CHANGE_ME").getConnection().createStatement();
		ResultSet rs = stmt.executeQuery("SELECT cui, trans, str FROM mrconso_map WHERE cui LIKE 'CT00002%' ORDER BY cui, trans");
		List<String> rows = new ArrayList<String>();
		while (rs.next()) rows.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3));
		stmt.getConnection().close();
		return rows;
	}

	@Test
	public void fourRowsASourceRowAndNoneTwice() throws Exception {
		MrconsoMapLoader.main(new String[0]);
		List<String> rows = mapRows();
		assertEquals("[CT000020 norm nos stripes zebra, CT000020 orig Zebra Stripes, NOS, "
				+ "CT000020 stem stripe zebra, CT000020 stop stripes zebra, "
				+ "CT000021 norm zebras, CT000021 orig Zebras, CT000021 stem zebra, CT000021 stop zebras]",
				rows.toString());
		MrconsoMapLoader.main(new String[0]);
		assertEquals(rows, mapRows());
	}
}
