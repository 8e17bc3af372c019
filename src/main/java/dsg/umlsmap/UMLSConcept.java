package dsg.umlsmap;

import java.util.List;

/**
 * One matched concept: its identifiers, the fragment that matched, each transformed form of the
 * term, and where the match sits in the text.
 */
public class UMLSConcept {
	
	/**
	 * These values are the trans column written by the map loader.
	 */
	public static final String ORIG = "orig";
	public static final String NORM = "norm";
	public static final String STOP = "stop";
	public static final String STEM = "stem";
	
	private String umlsName;
	private String cui;
	private String lui;
	private String fragmentThatMapped; // [string]
	
	private String fullString; // [ MRCONSO_STR ]
	private String origFragment; // [ MRCONSO_STR ORIG ]
	private String normalizedFragment; // [ MRCONSO_STR NORM ]
	private String normStoppedFragment; // [ MRCONSO_STR STOP (NORM STOP) ]
	private String normStopStemmedFragment; // [ MRCONSO_STR STEM (NORM STOP STEM) ]
	
	private int begin_index;
	private int end_index;
	private int begin_stop_index;
	private int end_stop_index;
	
	private double relevanceScore;
	private List semanticTypes;
	
	private String trans;
	private String supp;
		
	/**
	 * Only cui and the matched fragment are set here; the rest stay null or zero until their
	 * setters are called.
	 */
	public UMLSConcept(String cui, String fragmentThatMapped) {
		begin_index = 0;
		end_index = 0;
		begin_stop_index = 0;
		end_stop_index = 0;
		normStopStemmedFragment = null;
		
		this.cui = cui;
		this.fragmentThatMapped = fragmentThatMapped;
	} // end constructor //
	
	public String getUmlsName() {
		return umlsName;
	}
	
	public String getCUI() {
		return cui;
	}
	
	public String toString() {
		return cui;
	}
	
	public String getLUI() {
		return lui;
	}
	
	public List getSemanticTypes() {
		return semanticTypes;
	}
	
	public double getRelevanceScore() {
		return relevanceScore;
	}
	
	// returns the fragment that this concept/code represents
	// [MRCONSO_STR]
	public String getFragmentThatMapped() {
		return fragmentThatMapped;
	}
	
	// MRCONSO_STR field:
	
	// [MRCONSO_STR FULL]
	public String getFullString() { return fullString; }
	
	// [MRCONSO_STR ORIG] ...
	public String getOriginalFragment() {
		return origFragment;
	}
	
	// [MRCONSO NORM]
	public String getNormalizedFragment() {
		return normalizedFragment;
	}
	
	// [MRCONSO_STR STOP]
	public String getNormalizedStoppedFragment() {
		return normStoppedFragment;
	}
	
	// [MRCONSO_STR STEM]
	public String getNormalizedStoppedStemmedFragment() { 
		return normStopStemmedFragment; 
	}
	
	// [MRCONSO_TRANS] : within MRCONSO_STR 
	// (4 transformations: original, normalized, NORM-STOP, NORM-STOP-STEM)
	public String getTransformationLevel() { return trans; }
	
	// [MRCONSO_SUPP]
	public String getSuppressionLevel() { return supp; }
	
	/**
	 * True for the stop and stem levels, since stem is built from the stopped form.
	 */
	public boolean isStopped() {
		if (trans == null) return false; // if trans is null
		// Comparison ignores case, so "STOP" from the database also matches.
		if (trans.equalsIgnoreCase(UMLSConcept.STOP) || trans.equalsIgnoreCase(UMLSConcept.STEM)) return true;
		return false;
	}
	
	public boolean isStemmed() {
		if (trans == null) return false; // if trans is null
		if (trans.equalsIgnoreCase(UMLSConcept.STEM)) return true;
		return false;
	}

	/**
	 * Every level except orig counts as normalized, since norm, stop and stem all start from
	 * normalize.
	 */
	public boolean isNormalized() {
		if (trans == null) return false; // if trans is null
		if ((trans.equalsIgnoreCase(UMLSConcept.NORM) 
				|| trans.equalsIgnoreCase(UMLSConcept.STOP) || trans.equalsIgnoreCase(UMLSConcept.STEM))) 
					return true;
		return false;
	}
	
	// string character index manipulation:
	
	public int getBeginIndex() {
		return begin_index;
	}
	
	public int getEndIndex() {
		return end_index;
	}
	public int getBeginStopIndex() {
		return begin_stop_index;
	}
	public int getEndStopIndex() {
		return end_stop_index;
	}
	
	// fills for 'transformation level' [MRCONSO_TRANS]
	public void setTransformationLevel(String trans) { this.trans = trans; }
	
	// fills for 'suppression level' [ MRCONSO_SUPP ]
	public void setSuppressionLevel(String supp) { this.supp = supp; }
	
	// fills for 'LUI' [ MRCONSO_LUI ]
	public void setLUI(String lui) { this.lui = lui; }
	
	// fills for FULL_STRING [ MRCONSO_STR ] ...
	public void setFullString(String fullString) { this.fullString = fullString; }
	
	// fills for ORIGINAL FRAGMENT [ MRCONSO_STR ORIG ] ...
	public void setOriginalFragment(String origFragment) {
		this.origFragment = origFragment;
	}
	
	// fills for NORMALIZED FRAGMENT [ MRCONSO_STR NORM ] ...
	public void setNormalizedFragment(String normFragment) {
		this.normalizedFragment = normFragment;
	}
	
	// fills for NORMALIZED STOPPED FRAGMENT [ MRCONSO_STR STOP ] ...
	public void setNormStoppedFragment(String normStoppedFragment) {
		this.normStoppedFragment = normStoppedFragment;
	}
	
	// fills for NORMALIZED STOPPED STEMMED FRAGMENT [ MRCONSO_STR STEM ] ...
	public void setNormStopStemmedFragment(String normStopStemmedFragment) {
		this.normStopStemmedFragment = normStopStemmedFragment;
	}
	
	public void setUmlsName(String name) {
		umlsName = name;
	}
	
	public void setRelevanceScore(double score) {
		relevanceScore = score;
	}
	
	public void setSemanticTypes(List semanticTypes) {
		this.semanticTypes = semanticTypes;
	}
	
	public void setBeginIndex(int beg_ndx) {
		begin_index = beg_ndx;
	}

	public void setEndIndex(int end_ndx) {
		end_index = end_ndx;
	}
	public void setBeginStopIndex(int beg_stop_ndx) {
		begin_stop_index = beg_stop_ndx;
	}
	public void setEndStopIndex(int end_stop_ndx) {
		end_stop_index = end_stop_ndx;
	}
}
