/*
 * Checks that MySqlConnection reports setup problems as MapperConfigException: a blank host is
 * refused, and a failed login with a wrong password surfaces as that exception with the
 * SQLException as its cause.
 */
package dsg.umlsmap;

import static org.junit.Assert.assertTrue;

import dsg.umlsmap.util.MapperConfigException;
import java.sql.SQLException;
import org.junit.Test;

public class MySqlConnectionTest {

	@Test(expected = MapperConfigException.class)
	public void blankHostIsRefused() throws Exception {
		new MySqlConnection(" ", 3306, "umls_2004aa", "umls_user", "CHANGE_ME");
	}

	@Test
	public void wrongPasswordEndsInConfigException() {
		try {
			new MySqlConnection("localhost", 3306, "umls_2004aa", "umls_user", "wrong");
			throw new AssertionError("connected with a wrong password");
		} catch (MapperConfigException e) {
			assertTrue(e.getCause() instanceof SQLException);
		}
	}
}
