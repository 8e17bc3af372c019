/*
 * Integration tests of Mapper against the database. Each test inserts made-up CT rows, asks a
 * Mapper for concepts, and checks which concepts come back and what they carry. open clears the CT
 * rows and opens a fresh Mapper before every test, and close shuts it and clears again, so no test
 * sees another's rows or cache.
 */
package dsg.umlsmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MapperTest {

	private Mapper mapper;

	@Before
	public void open() throws Exception {
		DbRows.clear();
		mapper = new Mapper("localhost", 3306, "UMLS_2004AA", "umls_user", "CHANGE_ME");
	}

	@After
	public void close() throws Exception {
		mapper.close();
		DbRows.clear();
	}

	/**
	 * Sorting makes the assertions independent of the order in which getConceptID returns
	 * concepts.
	 */
	private static List<String> cuis(List concepts) {
		List<String> cuis = new ArrayList<String>();
		for (Object concept : concepts) cuis.add(((UMLSConcept) concept).getCUI());
		Collections.sort(cuis);
		return cuis;
	}

	@Test
	public void mainPrintsOnlyStronglyKeptConcepts() throws Exception {
		// Both rows match "quux", but the one marked cw must not be printed, and only CT000001 has
		// a cui_names row to supply its name.
		DbRows.map("CT000001", "quux", "orig", "c");
		DbRows.map("CT000002", "quux", "orig", "cw");
		DbRows.sql("INSERT INTO cui_names VALUES ('CT000001', ?)", "Quux Disorder");
		String out = DbRows.stdout(() -> Mapper.main(new String[] {"quux"}));
		// The expected line holds the index, CUI, name, a score printed as 000.00, the matched
		// string and the LUI in brackets.
		assertTrue(out, out.contains("size = 1\n1  CT000001 Quux Disorder\t 000.00 quux [LT000001]"));
		assertFalse(out, out.contains("CT000002"));
	}

	@Test
	public void truncationStoppingAndStemming() throws Exception {
		DbRows.map("CT000003", "zorblax", "stem", "c");
		// "severe " is 7 characters, so "the Zorblaxes" spans 7 to 20, and after "the " is stopped
		// "Zorblaxes" starts at 11; stemming it gives zorblax, which matches the stem-level row.
		String term = "severe the Zorblaxes";
		List concepts = mapper.getConceptID(term, true, true, true);
		assertEquals(1, concepts.size());
		UMLSConcept concept = (UMLSConcept) concepts.get(0);
		assertEquals("CT000003", concept.getCUI());
		assertEquals("the Zorblaxes", concept.getOriginalFragment());
		assertEquals("zorblax", concept.getFragmentThatMapped());
		assertEquals(7, concept.getBeginIndex());
		assertEquals(20, concept.getEndIndex());
		assertEquals(11, concept.getBeginStopIndex());
		assertEquals(20, concept.getEndStopIndex());
		assertEquals(term, concept.getFullString());
		// With the last flag off nothing matches, since the only row is at the stem level; with
		// the first flag off the test expects no match for the full term.
		assertTrue(mapper.getConceptID(term, true, true, false).isEmpty());
		assertTrue(mapper.getConceptID(term, false, true, true).isEmpty());
	}

	@Test
	public void suppressionLevels() throws Exception {
		DbRows.map("CT000004", "quibblet", "orig", "c");
		DbRows.map("CT000005", "quibblet", "orig", "cw");
		DbRows.map("CT000006", "quibblet", "orig", "pw");
		DbRows.map("CT000007", "quibblet", "orig", null);
		// The four rows are marked c, cw, pw and null: NONE keeps all, MILD drops the null row,
		// strong keeps c and cw, MILD_CHV keeps c and pw, and STRONG_CHV keeps only c.
		assertEquals("[CT000004, CT000005, CT000006, CT000007]", cuis(mapper.getConceptID("quibblet", false, false, false, Mapper.SUPPRESSION_NONE)).toString());
		assertEquals("[CT000004, CT000005, CT000006]", cuis(mapper.getConceptID("quibblet", false, false, false, Mapper.SUPPRESSION_MILD)).toString());
		// The level name is given padded with spaces and still selects the strong level.
		assertEquals("[CT000004, CT000005]", cuis(mapper.getConceptID("quibblet", false, false, false, " strong ")).toString());
		assertEquals("[CT000004, CT000006]", cuis(mapper.getConceptID("quibblet", false, false, false, Mapper.SUPPRESSION_MILD_CHV)).toString());
		assertEquals("[CT000004]", cuis(mapper.getConceptID("quibblet", false, false, false, Mapper.SUPPRESSION_STRONG_CHV)).toString());
		// An unknown level name filters nothing, giving all four rows as with NONE.
		assertEquals(4, mapper.getConceptID("quibblet", false, false, false, "bogus").size());
	}

	@Test
	public void cacheAnswersUntilTurnedOffOrEvicted() throws Exception {
		DbRows.map("CT000008", "cachoo", "orig", "c");
		// With room for one entry, the second lookup still answers CT000008 from the cache
		// although the row now says CT000009.
		mapper.setCacheSize(1);
		assertEquals("[CT000008]", cuis(mapper.getConceptID("cachoo", false, false, false)).toString());
		DbRows.sql("UPDATE mrconso_map SET cui = 'CT000009' WHERE str = ?", "cachoo");
		assertEquals("[CT000008]", cuis(mapper.getConceptID("cachoo", false, false, false)).toString());
		mapper.getConceptID("other", false, false, false); // the only place goes to this one
		// Looking up "other" evicted "cachoo", so this lookup reads the database and sees
		// CT000009.
		assertEquals("[CT000009]", cuis(mapper.getConceptID("cachoo", false, false, false)).toString());
		DbRows.sql("UPDATE mrconso_map SET cui = 'CT000008' WHERE str = ?", "cachoo");
		// Size 0 turns caching off, so the row changed back to CT000008 is seen at once.
		mapper.setCacheSize(0);
		assertEquals("[CT000008]", cuis(mapper.getConceptID("cachoo", false, false, false)).toString());
	}

	@Test
	public void relevanceScoresOrderTheConcepts() throws Exception {
		// All three concepts match "glimmer"; they differ only in their names and in the extra
		// mrconso rows tagged <3> and <1>.
		for (String cui : new String[] {"CT000010", "CT000011", "CT000012"}) DbRows.map(cui, "glimmer", "orig", "c");
		DbRows.sql("INSERT INTO cui_names VALUES ('CT000010', 'Glimmer'), ('CT000011', 'Glimmerx'), ('CT000012', 'Glimmery')");
		DbRows.sql("INSERT INTO mrconso (cui, lui, str) VALUES ('CT000011', 'LT000011', ?), ('CT000012', 'LT000012', ?)", "Glimmer <3>", "Glimmer <1>");
		mapper.setCalculateRelevanceScore(true);
		List concepts = mapper.getConceptID("glimmer", false, false, false);
		// CT000010, whose name equals the term, must come first, and CT000012 with tag <1> must
		// come ahead of CT000011 with tag <3>.
		assertEquals("[CT000010, CT000012, CT000011]", concepts.toString());
		assertEquals(100 - 8 * 0.001, ((UMLSConcept) concepts.get(0)).getRelevanceScore(), 1e-9);
		assertEquals(13 + 1 - 7 * 0.001, ((UMLSConcept) concepts.get(1)).getRelevanceScore(), 1e-9);
	}

	@Test
	public void higherRankedRowForTheSameConceptWins() throws Exception {
		// One concept has two rows, at the stem and stop levels; the test expects the returned
		// concept to carry the stop level.
		DbRows.map("CT000015", "blorp", "stem", "c");
		DbRows.map("CT000015", "blorp", "stop", "c");
		List concepts = mapper.getConceptID("Blorpings", false, true, true);
		assertEquals("stop", ((UMLSConcept) concepts.get(0)).getTransformationLevel());
	}

	@Test
	public void conceptWithoutNameGetsPlaceholderAndScore() throws Exception {
		// The concept has no cui_names row, so it must still be returned, with a placeholder name,
		// while scoring is on.
		DbRows.map("CT000014", "namelessthing", "orig", "c");
		mapper.setCalculateRelevanceScore(true);
		List concepts = mapper.getConceptID("namelessthing", true, true, true);
		assertEquals("***** NO NAME *****", ((UMLSConcept) concepts.get(0)).getUmlsName());
	}

	@Test
	public void customSemanticTypes() throws Exception {
		DbRows.map("CT000013", "semmy", "orig", "c");
		// The mrsty row carries both a standard type T023 with its name and a custom pair D001
		// "Organ"; the custom pair is used only after setUseCustomSemanticTypes(true).
		DbRows.sql("INSERT INTO mrsty VALUES ('CT000013', 'T023', ?, 'D001', 'Organ')", "Body Part, Organ, or Organ Component");
		UMLSConcept concept = (UMLSConcept) mapper.getConceptID("semmy", false, false, false).get(0);
		assertEquals("[T023::Body Part, Organ, or Organ Component]", concept.getSemanticTypes().toString());
		mapper.setUseCustomSemanticTypes(true);
		concept = (UMLSConcept) mapper.getConceptID("semmy", false, false, false).get(0);
		assertEquals("[D001::Organ]", concept.getSemanticTypes().toString());
	}
}
