/*
 * Unit tests of StringTransformer's normalizing, stop-word and stemming steps, which need no
 * database rows.
 */
package dsg.umlsmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringTransformerTest {

	private StringTransformer transformer = new StringTransformer();

	@Test
	public void mainPrintsTheFourForms() {
		String out = DbRows.stdout(() -> StringTransformer.main(new String[] {"Heart Attacks, NOS"}));
		// NORM lowercases, drops the comma and sorts the words; STOP then drops "nos", and STEM
		// turns "attacks" into "attack".
		assertTrue(out, out.contains("ORIG : Heart Attacks, NOS\nNORM : attacks heart nos\nSTOP : attacks heart\nSTEM : attack heart\n"));
	}

	@Test
	public void stopWordRepeatedInARowIsRemoved() {
		// Both copies of the stop word "a" in a row must go, not just the first.
		assertEquals("1 b", transformer.removeStopWords(transformer.normalize("1 a a b")));
	}

	@Test
	public void stopWordAtStartEndAloneAndInsideAWord() {
		assertEquals("", transformer.removeStopWord("the", "the"));
		assertEquals("heart", transformer.removeStopWord("the heart", "the"));
		assertEquals("heart", transformer.removeStopWord("heart the", "the"));
		// Only whole words are removed, so "the" inside "theory" stays.
		assertEquals("theory", transformer.removeStopWord("theory", "the"));
	}

	@Test
	public void stemDropsPunctuationAndResetsBetweenWords() {
		// The apostrophe and hyphen split or drop, and each word is stemmed on its own, so "ray"
		// gives "rai" with nothing carried over from "x".
		assertEquals("crohn diseas x rai", transformer.stem("crohn's disease x-ray"));
	}
}
