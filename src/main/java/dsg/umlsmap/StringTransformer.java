package dsg.umlsmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Builds the norm, stop and stem forms of a term string; the loader and the stop-word step depend
 * on these forms matching exactly.
 */
public class StringTransformer {
		
	private Stemmer stemmer;
	
	/**
	 * Compared whole-word and case-insensitively; an entry with a regex metacharacter would change
	 * removeStopWord, which builds patterns from it.
	 */
	static String [] stopwords = {
    	"a", "about", "all", "among", "an", "and", "are", "as", "at", "be", "been", "between", "both",
    	"but", "by", "do", "during", "each", "either", "for", "found", "from", "further", "has",
    	"have", "however", "if", "in", "into", "is", "it", "its", "made", "make", "many", "more",
    	"most", "must", "nos", "of", "on", "or", "same", "several", "some", "such", "than", "that",
    	"the", "their", "these", "they", "this", "those", "through", "to", "toward", "upon", "used",
    	"using", "was", "were", "what", "which", "while", "who", "will", "with", "within", "would"
    	};
    
    // constructor
    public StringTransformer() {
    	stemmer = new Stemmer();
    }
           
    // MAIN NORMALIZATION //
    public String normalize(String string) {
    	// (0) replace accented characters with default English letters
    	string = removeAccents(string);
    	
    	// (1) change all letters to lower case: 
    	string = string.toLowerCase();
    		
    	// (2) remove all non-letters and non-numbers, except for [' % . -], 
    	//     replacing them with spaces
    	string = string.replaceAll("[^a-z0-9\\'\\%\\-\\.]+", " ");
    	// Collapses runs of whitespace so the tokenizer and later space-based matching see single
    	// spaces.
    	string = string.replaceAll("[\\s]+", " ");

    	// (3) sort words in the string
		ArrayList list = new ArrayList(6);
		StringTokenizer toks = new StringTokenizer(string);
		while (toks.hasMoreTokens()) list.add(toks.nextToken());
		// Words are sorted so word order does not matter: "Pain Chest" and "chest pain" both
		// become "chest pain". Duplicate words are kept.
		Collections.sort(list);
		Iterator it = list.iterator();
		String normstring = "";
		while (it.hasNext()) normstring += (" " + it.next());
		
		// (4) clean up 
    	return normstring.trim();
    }
    
    // ** clean string (NO SORTING!) ** //
    public String clean(String string) {
    	// Same steps as normalize without the sort, so word order is kept.
    	string = removeAccents(string);
    	string = string.toLowerCase();
    	string = string.replaceAll("[^a-z0-9\\'\\%\\-\\.]+", " ");
    	string = string.replaceAll("[\\s]+", " ");
    	return string.trim();
    }
    
    // ** remove stop-words from the phrase ** //
    public String removeStopWords(String string) {
    	// Removes every stop word in list order; each pass works on the result of the last.
    	for (int i=0;i<stopwords.length;i++) {
    		string = removeStopWord(string, stopwords[i]);
    	}
    	return string;
    }
    
    /**
     * Matching ignores case and surrounding spaces, so " The " counts as a stop word.
     */
    public boolean isStopWord(String word) {
    	word = word.toLowerCase().trim();
    	boolean contains = false;
    	for (int i=0;i<stopwords.length;i++)
    		if (word.equalsIgnoreCase(stopwords[i])) {
    			contains = true; break;
    		}
    	return contains;
    } // end isStopWord() //
    
    public String removeStopWord(String string, String stopword) {
    	//   * case 1 : string == stopword    =  string => empty
    	//   * case 2 : string startsWith stopword_- => remove stopword_-
    	//   * case 3 : string endsWith _-stopword  => remove _-stopword
    	//   * else  string Contains _-stopword_  => remove _-stopword_
    	stopword = stopword.trim(); string = string.trim();
    	// A string that is only the stop word becomes empty, so a stop-only term gives an empty
    	// stop and stem form.
    	if (string.equalsIgnoreCase(stopword)) {
    		string = "";
    	} else {
    		// The lookahead leaves the following space unconsumed, so a stop word repeated in a
    		// row ("1 a a b") is removed each time.
    		string = string.replaceAll(" "+stopword+"(?= )", "");
        	if (string.startsWith(stopword+" ")) string = string.substring(stopword.length()+1);
        	if (string.endsWith(" "+stopword)) string = string.substring(0, string.length()-(stopword.length()+1));
        	string = string.replaceAll("[\\s]+", " ");
    	}
    	return string.trim();
    }
    
    /**
     * Expects lower-case input; ' and other punctuation are removed before stemming, so "crohn's"
     * becomes "crohns".
     */
    public String stem(String string) {
    	// clean the full string before stemming:
    	string = string.replaceAll("\\'s", "s");
    	// This keeps only a to z and 0 to 9, so hyphens, periods and % from normalize are dropped
    	// here.
    	string = cleanNonLetterDigitFully(string);
    		
    	StringTokenizer string_toks = new StringTokenizer(string.toLowerCase());
    	String string_stemmed = "";
    	while (string_toks.hasMoreTokens()) {
    		String tok = string_toks.nextToken();
    		tok = tok.trim();
    		
    		for (int j=0;j<tok.length();j++) {
    			// Feeds the stemmer one token at a time; its state is reused, so this method is
    			// not safe for concurrent calls on one instance.
    			stemmer.add(tok.charAt(j));
    		}
    		stemmer.stem_full();
    		
    		// An empty input gives an empty result since no tokens are seen.
    		string_stemmed += stemmer.toString()+" ";
    	}
    	return string_stemmed.trim();
    }
    
    // *** clean string by: ***
    //	(1) convert all non-letters and non-numbers to spaces
    //	(2) reduce repeating spaces to just one
    //	(3) trim beginning spaces and ending spaces
    public String cleanNonLetterDigitFully(String string) {
    	string = string.replaceAll("[^a-z0-9]+", " ");
    	string = string.replaceAll("[\\s]+", " ");
    	return string.trim();
    }
    
    public String cleanNonLetterDigitExceptApostropheAndHyphenAndGoodPeriod(String string) {
    	string = string.toLowerCase(); // LOWER-CASE

    	// Drops only periods followed by whitespace, so inner ones like "max.pak" survive the next
    	// step.
    	string = string.replaceAll("\\.\\s", " "); // get rid of periods followed by whitespace

    	// clean string:
    	string = string.replaceAll("[^a-z0-9\\.\\-\\']+", " ");
    	// NOTE: remaining periods are not ending, e.g. MAX.PAK

    	// reduce space
    	string = string.replaceAll("    ", " ");
    	// Replacements shrink 4, 3 and 2 spaces in turn; long runs may still leave double spaces,
    	// unlike the regex used elsewhere.
    	string = string.replaceAll("   ", " ");
    	string = string.replaceAll("  ", " ");
    	string = string.replaceAll("  ", " ");
    	string = string.trim();

    	// return the results:
    	return string;
    }
    
    // converting accented characters to defaults
    public String removeAccents(String string) {
    	// Must run before lower-casing and the a to z filter in normalize, or accented letters
    	// would be turned into spaces.
    	string = string.replaceAll("\u00C0", "A"); //  "&Agrave;
    	string = string.replaceAll("\u00C1", "A"); //  "&Aacute;
    	string = string.replaceAll("\u00C2", "A"); //  "&Acirc;
    	string = string.replaceAll("\u00C3", "A"); //  "&Atilde;
    	string = string.replaceAll("\u00C4", "A"); //  "&Auml;
    	string = string.replaceAll("\u00C5", "A"); //  "&Aring;
    	string = string.replaceAll("\u00C6", "AE"); // "&AElig;
    	string = string.replaceAll("\u00C7", "C"); //  "&Ccedil;
    	string = string.replaceAll("\u00C8", "E"); //  "&Egrave;
    	string = string.replaceAll("\u00C9", "E"); //  "&Eacute;
    	string = string.replaceAll("\u00CA", "E"); //  "&Ecirc;
    	string = string.replaceAll("\u00CB", "E"); //  "&Euml;
    	string = string.replaceAll("\u00CC", "I"); //  "&Igrave;
    	string = string.replaceAll("\u00CD", "I"); //  "&Iacute;
    	string = string.replaceAll("\u00CE", "I"); //  "&Icirc;
    	string = string.replaceAll("\u00CF", "I"); //  "&Iuml;
    	string = string.replaceAll("\u00D0", "D"); //  "&ETH;
    	string = string.replaceAll("\u00D1", "N"); //  "&Ntilde;
    	string = string.replaceAll("\u00D2", "O"); //  "&Ograve;
    	string = string.replaceAll("\u00D3", "O"); //  "&Oacute;
    	string = string.replaceAll("\u00D4", "O"); //  "&Ocirc;
    	string = string.replaceAll("\u00D5", "O"); //  "&Otilde;
    	string = string.replaceAll("\u00D6", "O"); //  "&Ouml;
    	string = string.replaceAll("\u00D8", "O"); //  "&Oslash;
    	string = string.replaceAll("\u00D9", "U"); //  "&Ugrave;
    	string = string.replaceAll("\u00DA", "U"); //  "&Uacute;
    	string = string.replaceAll("\u00DB", "U"); //  "&Ucirc;
    	string = string.replaceAll("\u00DC", "U"); //  "&Uuml;
    	string = string.replaceAll("\u00DD", "Y"); //  "&Yacute;
    	string = string.replaceAll("\u00E0", "a"); //  "&agrave;
    	string = string.replaceAll("\u00E1", "a"); //  "&aacute;
    	string = string.replaceAll("\u00E2", "a"); //  "&acirc;
    	string = string.replaceAll("\u00E3", "a"); //  "&atilde;
    	string = string.replaceAll("\u00E4", "a"); //  "&auml;
    	string = string.replaceAll("\u00E5", "a"); //  "&aring;
    	string = string.replaceAll("\u00E6", "ae"); // "&aelig;
    	string = string.replaceAll("\u00E7", "c"); //  "&ccedil;
    	string = string.replaceAll("\u00E8", "e"); //  "&egrave;
    	string = string.replaceAll("\u00E9", "e"); //  "&eacute;
    	string = string.replaceAll("\u00EA", "e"); //  "&ecirc;
    	string = string.replaceAll("\u00EB", "e"); //  "&euml;
    	string = string.replaceAll("\u00EC", "i"); //  "&igrave;
    	string = string.replaceAll("\u00ED", "i"); //  "&iacute;
    	string = string.replaceAll("\u00EE", "i"); //  "&icirc;
    	string = string.replaceAll("\u00EF", "i"); //  "&iuml;
    	string = string.replaceAll("\u00F0", "o"); //  "&eth;
    	string = string.replaceAll("\u00F1", "n"); //  "&ntilde;
    	string = string.replaceAll("\u00F2", "o"); //  "&ograve;
    	string = string.replaceAll("\u00F3", "o"); //  "&oacute;
    	string = string.replaceAll("\u00F4", "o"); //  "&ocirc;
    	string = string.replaceAll("\u00F5", "o"); //  "&otilde;
    	string = string.replaceAll("\u00F6", "o"); //  "&ouml;
    	string = string.replaceAll("\u00F8", "o"); //  "&oslash;
    	string = string.replaceAll("\u00F9", "u"); //  "&ugrave;
    	string = string.replaceAll("\u00FA", "u"); //  "&uacute;
    	string = string.replaceAll("\u00FB", "u"); //  "&ucirc;
    	string = string.replaceAll("\u00FC", "u"); //  "&uuml;
    	string = string.replaceAll("\u00FD", "y"); //  "&yacute;
    	string = string.replaceAll("\u00FE", "p"); // "&thorn;
    	string = string.replaceAll("\u00FF", "y"); //  "&yuml;
    	
    	// Microsoft Windows characters:
		string = string.replaceAll("\u017E", "z"); //  "&#382;
		string = string.replaceAll("\u0178", "Y"); //  "&#376;
		string = string.replaceAll("\u0153", "oe"); // "&#339;
		string = string.replaceAll("\u0160", "S"); //  "&#352;
		string = string.replaceAll("\u0152", "OE"); // "&#338;
		string = string.replaceAll("\u017D", "Z"); //  "&#381;
		
		// Both accent marks become an apostrophe, which normalize keeps as a word character.
		string = string.replaceAll("`", "'"); // grave accent
		string = string.replaceAll("\u00B4", "'"); // acute accent
    				
    	return string;
    }
    
    
	
	/**
	 * Prints the four forms for each command-line argument, for checking the transformation chain
	 * by hand.
	 */
	public static void main(String[] args) {
		StringTransformer str_transformer = new StringTransformer();
		
		System.out.println();
		for (int i=0;i<args.length;i++) {
			String str = args[i];
			
			// ************ perform different levels of string transformation: ************ //
			String orig = str;
			String norm = str_transformer.normalize(orig);
			String stop = str_transformer.removeStopWords(norm);
			String stem = str_transformer.stem(stop);
			
			System.out.println("ORIG : "+orig);
			System.out.println("NORM : "+norm);
			System.out.println("STOP : "+stop);
			System.out.println("STEM : "+stem);
			
			
			System.out.println("\n----------------\n");
		}
	} // end main
	
} // END CLASS DEFINITION //
