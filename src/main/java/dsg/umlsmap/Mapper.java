package dsg.umlsmap;

import dsg.umlsmap.util.MapperConfigException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maps strings to UMLS Concepts, if they exist.  It makes use of Java, MySql, 
 * and a modified version of UMLS.
 * <p>A Mapper object can be created like this:
 * <p><code>Mapper mapper = new Mapper("localhost", 3306, "UMLS_2004AA", "umls_user", "CHANGE_ME");</code>
 * <p>Setting the cache size to 0 disables the cache.
 * <p>Default cache size is 0 (unused).
 * <p>To enable the cache, set it like this:
 * <p><code>mapper.setCacheSize(20000);</code>
 * <p>Default relevance score checking is disabled.
 * <p>To use relevance score checking, turn it on like this:
 * <p><code>mapper.setCalculateRelevanceScore(true);</code>
 * <p>Default behavior is to use the CUI -> semantic type mappings from MRSTY.
 * <p>To use the custom CUI -> semantic type mappings, set to 
 * <code>true</code> like this:
 * <p><code>mapper.setUseCustomSemanticTypes(true);</code>
 * <p>To look up CUIs for concept strings, do this:
 * <p><code>List conceptIDs = mapper.getConceptID("heart", false, false, false);</code>
 * <p>The second through fourth arguments (the <code>truncate</code>, <code>stop</code>, and
 * <code>stem</code> arguments above are <code>false</code>) refer to term normalization.
 * To use normalization schemes, set those arguments to <code>true</code> like this:
 * <p><code>List conceptIDs = mapper.getConceptID("heart", true, true, true);</code>
 * <p>Term normalization works like this:
 * <ul>
 *     <li>The string is mapped to UMLS CUIs as it is.
 *     <li>If no CUIs are found, then the normalized string is mapped.
 *     <li>If no CUIs are still found and stopping is turned on, then stop words 
 *         are removed from the normalized string.
 *     <li>If no CUIs are still found and stemming is turned on, then stemming is 
 *         performed on the normalized, stopped string.  Stemming is only done 
 *         when stopping is turned on as well.
 *     <li>If truncation is turned on, leading words are dropped one at a time 
 *         and the steps above are repeated until some CUIs are found.  The words 
 *         before the part that mapped are then processed the same way.  For example, 
 *         <code>mapper.getConceptID("This is an example", true, ...)</code> maps:
 *         <ol>
 *         <li><code>This is an example</code>
 *         <li><code>is an example</code>
 *         <li><code>an example</code>
 *         <li><code>example</code>
 *         <li>and, if <code>an example</code> mapped, <code>This is</code> in the same way.
 *         </ol>
 *     </ul>
 * <p>Mapping strings to CUIs based on areas of interest, the following can be 
 * done:
 * <p><code>List conceptIDs = mapper.getConceptID("heart", false, false, false, "STRONG_CHV");</code>
 * <p>The fifth argument (the <code>suppress</code> argument above) refers to area of interest mapping.
 * (Default is <code>NONE</code>; unrecognized values fall back to it.)  Areas of interest are 
 * referred to as "suppression levels" and restrict the atoms that are mapped by their 
 * <code>dsg_suppress</code> value:
 * <ul>
 *     <li><code>NONE</code>: No suppression, default.  All terms match.
 *     <li><code>MILD</code>: <code>c</code>, <code>cw</code>, and <code>pw</code>
 *     <li><code>MILD_CHV</code>: <code>c</code> and <code>pw</code>
 *     <li><code>STRONG</code>: <code>c</code> and <code>cw</code>
 *     <li><code>STRONG_CHV</code>: <code>c</code>
 *     </ul>
 * 
 * @see dsg.umlsmap.UMLSConcept
 */

public class Mapper
{
    /**
     * Separates a TUI from its semantic type name in each entry returned by getSemanticTypes, for
     * example "T023::Body Part, Organ, or Organ Component". computeRelevanceScore splits on it, so
     * both sides must use the same delimiter.
     */
    private static final String TUI_DELIMITER = "::";
    
    private static final String WHITESPACE = " ";
    
    private static final String EMPTY_STRING = "";
    
    /**
     * Joins the parts of a cache key. Changing it changes every key, so entries built under the
     * old value stop being found.
     */
    private static final String DELIMITER = "@@";

    private static final int DEFAULT_PORT = 3306;
    
    /**
     * Flag to view all terms; no suppression.  ({@value})
     * <p>Use <code>mapper.getConceptID(term, truncate, stop, stem, SUPPRESSION_NONE)</code>.
     */
    public static final String SUPPRESSION_NONE = "NONE";
    
    /**
     * Maps only terms marked <code>c</code>, <code>cw</code>, or <code>pw</code>.  ({@value})
     * <p>Use <code>mapper.getConceptID(term, truncate, stop, stem, SUPPRESSION_MILD)</code>.
     */
    public static final String SUPPRESSION_MILD = "MILD";
    
    /**
     * Maps only terms marked <code>c</code> or <code>cw</code>.  ({@value})
     * <p>Use <code>mapper.getConceptID(term, truncate, stop, stem, SUPPRESSION_STRONG)</code>.
     */
    public static final String SUPPRESSION_STRONG = "STRONG";
    
    /**
     * Maps only terms marked <code>c</code> or <code>pw</code>.  ({@value})
     * <p>Use <code>mapper.getConceptID(term, truncate, stop, stem, SUPPRESSION_MILD_CHV)</code>.
     */
    public static final String SUPPRESSION_MILD_CHV = "MILD_CHV";
    
    /**
     * Maps only terms marked <code>c</code>.  ({@value})
     * <p>Use <code>mapper.getConceptID(term, truncate, stop, stem, SUPPRESSION_STRONG_CHV)</code>.
     */
    public static final String SUPPRESSION_STRONG_CHV = "STRONG_CHV";
    
    
    /**
     * Owns the JDBC connection that every prepared statement below is bound to. close() closes it,
     * after which none of the statements can run.
     */
    private MySqlConnection mysql_connect;
    
    /**
     * Token separator: one or more whitespace characters, or a single double quote. Quotes
     * therefore never appear inside a token.
     */
    private Pattern pattern;
    
    private StringTransformer dcs_transformer;
    
    private Connection connection;
    
    /**
     * Non-null only while cacheSize is greater than 0. getConceptID checks cacheSize, not this
     * field, before using it.
     */
    private LRUCache cache;
    
    private int cacheSize;
    
    private PreparedStatement umlsNamePrepStmt;
    
    private PreparedStatement relevancePrepStmt;
    
    private PreparedStatement semanticPrepStmt;
    
    private PreparedStatement dsgSemanticPrepStmt;
    
    /**
     * The five mrconso_map statements differ only in which dsg_suppress values they accept.
     * findConcepts picks one by the exact upper-case suppression name, so the names here and in
     * the SUPPRESSION_* constants must agree.
     */
    private PreparedStatement mrconsoMapStmt;

    private PreparedStatement mrconsoMapSupMildStmt;
    
    private PreparedStatement mrconsoMapSupStrongStmt;
    
    private PreparedStatement mrconsoMapSupMildChvStmt;
    
    private PreparedStatement mrconsoMapSupStrongChvStmt;
    
    private boolean calculateRelevanceScore;
    
    private boolean useCustomSemanticTypes;

    
    public Mapper(String umlsHost, String database, String username, String password) throws MapperConfigException {
        this(umlsHost, DEFAULT_PORT, database, username, password);
    }
    
    /**
     * Opens the connection and prepares every statement up front, so a missing table or column
     * shows up here as MapperConfigException rather than during a lookup. The cache starts
     * disabled, and relevance scoring and custom semantic types start off.
     */
    public Mapper(String umlsHost, int port, String database, String username, String password) throws MapperConfigException {
        
        try {
            mysql_connect = new MySqlConnection(umlsHost, port, database, username, password);
            connection = mysql_connect.getConnection();
        
            umlsNamePrepStmt = connection.prepareStatement("SELECT umls_pref_name FROM cui_names WHERE cui = ?");
            relevancePrepStmt = connection.prepareStatement("SELECT str FROM mrconso WHERE cui = ? AND str LIKE ?");
            semanticPrepStmt = connection.prepareStatement("SELECT tui, sty FROM mrsty WHERE cui = ?");
            dsgSemanticPrepStmt = connection.prepareStatement("SELECT dsg_tui, dsg_sty FROM mrsty WHERE cui = ?");
            mrconsoMapStmt = connection.prepareStatement("SELECT * FROM mrconso_map WHERE str = ?");
            mrconsoMapSupMildStmt = connection.prepareStatement("SELECT * FROM mrconso_map WHERE str  = ? AND (dsg_suppress = 'c' OR dsg_suppress = 'cw' OR dsg_suppress = 'pw')");
            mrconsoMapSupStrongStmt = connection.prepareStatement("SELECT * FROM mrconso_map WHERE str  = ? AND (dsg_suppress = 'c' OR dsg_suppress = 'cw')");
            mrconsoMapSupMildChvStmt = connection.prepareStatement("SELECT * FROM mrconso_map WHERE str = ? AND (dsg_suppress = 'c' OR dsg_suppress = 'pw')");
            mrconsoMapSupStrongChvStmt = connection.prepareStatement("SELECT * FROM mrconso_map WHERE str  = ? AND (dsg_suppress = 'c')");
        
            
            dcs_transformer = new StringTransformer();
            pattern = Pattern.compile("\\s+|\"");
        } catch (SQLException e) {
            mysql_connect.close();
            throw new MapperConfigException("Error initializing UMLS string mapper: " + e.getMessage(), e);
        }
        
    }
    
    /**
     * Sets relevance score calculation to be enabled or disabled.
     * @param calc Turns relevance score calculation on or off.
     */
    public void setCalculateRelevanceScore(boolean calc) {
        calculateRelevanceScore = calc;
    }
    
    /**
     * Returns setting of relevance score calculation.
     * @return Whether or not relevance score calculation has been enabled.
     */
    public boolean getCalculateRelevanceScore() {
        return calculateRelevanceScore;
    }
    
    /**
     * Used to toggle which CUI -> semantic type mapping is used.
     * <p>When set to true, the custom mappings are used.
     * <p>When set to false, the CUI -> semantic type mappings from MRSTY are used (this is the default).
     * @param use Whether or not to use the custom mappings.
     */
    public void setUseCustomSemanticTypes(boolean use) {
        this.useCustomSemanticTypes = use;
    }
    
    /**
     * Returns whether or not custom CUI -> semantic type mappings are being used.
     * <p>When set to true, the custom mappings are used.
     * <p>When set to false, the CUI -> semantic type mappings from MRSTY are used (this is the default).
     * @return Whether or not custom semantic types have been enabled.
     */
    public boolean getUseCustomSemantciTypes() {
        return this.useCustomSemanticTypes;
    }
    
    /**
     * Sets the cache size (number of mappings to remember); 0 or less disables the cache.
     * @param size The number of mapping entries to cache.
     */
    public void setCacheSize(int size) {
        
        // Any size of 0 or less disables the cache completely. cacheSize drops to 0 as well,
        // because the lookup methods test cacheSize, not the cache reference.
        if(size <= 0) {
            if(cache != null) {
                cache.clear();
            }
            cache = null;
            cacheSize = 0;
        } else {
            // Resizing always throws away every cached mapping, even when the new size matches the
            // old one.
            if(cache != null) {
                cache.clear();
            }
            cache = new LRUCache(size);
            cacheSize = size;
        }
    }
    
    /**
     * Returns the current cache size.
     * @return The size of the cache, in number of mapping entries.
     */
    public int getCacheSize() {
        return cacheSize;
    }
    
    /**
     * Returns a List of UMLSConcepts mapped to from the given term, or an empty 
     * List if no mappings exist.  No suppression is applied.
     * <p>If the cache is enabled, then cached terms are returned if they 
     * exist, or the terms are first cached for future use.
     * <p>If <code>truncate</code> is true, leading words of the term are dropped one at a 
     * time until a mapping is found; the words before the mapped part are then mapped 
     * the same way.  Otherwise a single map is performed on the whole term.
     * <p>Stemming is only performed when stopping is enabled.
     * @param term The term to look up a mapping for.
     * @param truncate Whether or not to truncate what is mapped.
     * @param stop Whether or not to stop words.
     * @param stem Whether or not to stem words.
     * @return List of UMLS CUIs and attendant data, packed in UMLSConcept objects.
     */
    public List getConceptID(String term, boolean truncate, boolean stop, boolean stem) {
        
        // The key is built from the caller's flags before stem is forced to false below. A call
        // with stop=false, stem=true and one with stop=false, stem=false therefore use separate
        // cache entries, although they compute the same result. Example key:
        // "heart@@true@@true@@false".
        String key = constructKey(term, truncate, stop, stem);

        if(cacheSize > 0) {
            // The cache stores arrays, not lists. Arrays.asList wraps the cached array without
            // copying it, so the sort below reorders the cached array itself and the caller's list
            // writes through to it.
            UMLSConcept[] concepts = (UMLSConcept[]) cache.get(key);
            
            if (concepts != null) {
                
                //convert to list
                List output = Arrays.asList(concepts);
                
                // A cache hit is always sorted by relevance score, even when scoring is disabled.
                // In that case every score is presumably equal, and the stable sort leaves the
                // order as it was.
                Collections.sort(output, new Comparator() {
                    // Descending by relevance score. The higher score comes first, and equal
                    // scores keep their relative order.
                    public int compare(Object o1, Object o2) {
                        UMLSConcept m1 = (UMLSConcept) o1;
                        UMLSConcept m2 = (UMLSConcept) o2;
                        
                        double score1 = m1.getRelevanceScore();
                        double score2 = m2.getRelevanceScore();
                        
                        if (score1 == score2) {
                            return 0;
                        } else if (score1 < score2) {
                            return 1;
                        } else {
                            return -1;
                        }
                    }});
                
                return output;
            }
        }
        
        List mappedCUIs = null;
        
        // Stemming is only ever applied to the stopped form, so stem without stop is turned off.
        if(stop == false) {
            stem = false;
        }
        
        // The trailing space makes sure the last word is followed by a separator match, so
        // stringToList emits it like every other token. Example: "heart attack" becomes tokens
        // ("heart", 0) and ("attack", 6).
        List tokens = stringToList(term+" ");
        
        if (truncate) {
            // Empty or whitespace-only input produces no tokens. truncateStringMatch cannot handle
            // an empty list, so an empty result is returned here instead.
            if(tokens.isEmpty() == false) {
                mappedCUIs = truncateStringMatch(tokens, stop, stem, SUPPRESSION_NONE);
            } else {
                System.err.println("uh oh");
                mappedCUIs = new ArrayList();
            }
        } else {
            mappedCUIs = stemmerAndStopper(tokens, stop, stem, SUPPRESSION_NONE);
        }
        
        // Every concept records the untouched caller string, which is the same for all fragments
        // found by truncation.
        for(int v=0; v<mappedCUIs.size(); v++) {//Set the full string in every Concept returned
            UMLSConcept mfc = (UMLSConcept) mappedCUIs.get(v);
            mfc.setFullString(term);
        }
        
        if(calculateRelevanceScore) {
            Collections.sort(mappedCUIs, new Comparator() {
                public int compare(Object o1, Object o2) {
                    UMLSConcept m1 = (UMLSConcept) o1;
                    UMLSConcept m2 = (UMLSConcept) o2;
                    
                    double score1 = m1.getRelevanceScore();
                    double score2 = m2.getRelevanceScore();
                    
                    if (score1 == score2) {
                        return 0;
                    } else if (score1 < score2) {
                        return 1;
                    } else {
                        return -1;
                    }
                }});
        }
        
        // The list is copied into a new array before caching. Later changes to the returned
        // ArrayList's structure do not affect the cache, but the UMLSConcept objects are shared.
        if(cacheSize > 0) {
            UMLSConcept[] concepts = new UMLSConcept[mappedCUIs.size()];
            for(int i=0; i<mappedCUIs.size(); i++) {
                concepts[i] = (UMLSConcept) mappedCUIs.get(i);
            }
            
            cache.put(key, concepts);
            
            return mappedCUIs;
        } else {
            return mappedCUIs;
        }
        
    }
    
    /**
     * Returns a List of UMLSConcepts mapped to from the given term, or an empty 
     * List if no mappings exist.
     * <p>Only terms allowed by the given suppression level have mappings returned.
     * <p>If the cache is enabled, then cached terms are returned if they 
     * exist, or the terms are first cached for future use.
     * <p>If <code>truncate</code> is true, leading words of the term are dropped one at a 
     * time until a mapping is found; the words before the mapped part are then mapped 
     * the same way.  Otherwise a single map is performed on the whole term.
     * <p>Stemming is only performed when stopping is enabled.
     * @param term The term to look up a mapping for.
     * @param truncate Whether or not to truncate what is mapped.
     * @param stop Whether or not to stop words.
     * @param stem Whether or not to stem words.
     * @param suppress The area of interest level, which determines what is mapped.
     * @return List of UMLS CUIs and attendant data, packed in UMLSConcept objects.
     */
    public List getConceptID(String term, boolean truncate, boolean stop, boolean stem, String suppress) {
        // A null or unrecognized level becomes NONE. Matching is case-insensitive and ignores
        // surrounding spaces, and from here on the value is normalized with trim().toUpperCase()
        // so that findConcepts' exact equals() checks match.
        if (suppress == null || 
           (suppress.trim().equalsIgnoreCase(SUPPRESSION_NONE) == false && 
            suppress.trim().equalsIgnoreCase(SUPPRESSION_MILD) == false &&
            suppress.trim().equalsIgnoreCase(SUPPRESSION_STRONG) == false &&
            suppress.trim().equalsIgnoreCase(SUPPRESSION_MILD_CHV) == false &&
            suppress.trim().equalsIgnoreCase(SUPPRESSION_STRONG_CHV) == false)) {
            suppress = SUPPRESSION_NONE;
        }
        
        // The suppression level is appended to the same key the four-argument overload uses, so
        // the two overloads never share cache entries. Example:
        // "heart@@false@@false@@false@@STRONG_CHV".
        String key = constructKey(term, truncate, stop, stem) + DELIMITER + suppress.trim().toUpperCase();
        
        if(cacheSize > 0) {
            // Same cache-hit handling as the four-argument overload: the cached array is sorted in
            // place and returned wrapped as a list.
            UMLSConcept[] concepts = (UMLSConcept[]) cache.get(key);
            
            if (concepts != null) {
                //convert to list
                List output = Arrays.asList(concepts);
                
                Collections.sort(output, new Comparator() {
                    public int compare(Object o1, Object o2) {
                        UMLSConcept m1 = (UMLSConcept) o1;
                        UMLSConcept m2 = (UMLSConcept) o2;
                        
                        double score1 = m1.getRelevanceScore();
                        double score2 = m2.getRelevanceScore();
                        
                        if (score1 == score2) {
                            return 0;
                        } else if (score1 < score2) {
                            return 1;
                        } else {
                            return -1;
                        }
                    }});
                
                return output;
            }
        }
        
        List mappedCUIs = null;
        
        if(stop == false) {
            stem = false;
        }
        
        // The trailing space makes the last word end in a separator, the same as in the
        // four-argument overload.
        List tokens = stringToList(term+" ");
        
        if (truncate) {
            if(tokens.isEmpty() == false) {
                mappedCUIs = truncateStringMatch(tokens, stop, stem, suppress.trim().toUpperCase());
            } else {
                System.err.println("uh oh");
                mappedCUIs = new ArrayList();
            }
        } else {
            mappedCUIs = stemmerAndStopper(tokens, stop, stem, suppress.trim().toUpperCase());
        }
        
        for(int v=0; v<mappedCUIs.size(); v++) {//Set the full string in every Concept returned
            UMLSConcept mfc = (UMLSConcept) mappedCUIs.get(v);
            mfc.setFullString(term);
        }
        
        if(calculateRelevanceScore) {//Sort the mappedCUIs based on relevance if relevance scores are calculated
            Collections.sort(mappedCUIs, new Comparator() {
                public int compare(Object o1, Object o2) {
                    UMLSConcept m1 = (UMLSConcept) o1;
                    UMLSConcept m2 = (UMLSConcept) o2;
                    
                    double score1 = m1.getRelevanceScore();
                    double score2 = m2.getRelevanceScore();
                    
                    if (score1 == score2) {
                        return 0;
                    } else if (score1 < score2) {
                        return 1;
                    } else {
                        return -1;
                    }
                }});
        }
        
        if(cacheSize > 0) {
            //convert to Object array
            UMLSConcept[] concepts = new UMLSConcept[mappedCUIs.size()];
            for(int i=0; i<mappedCUIs.size(); i++) {
                concepts[i] = (UMLSConcept) mappedCUIs.get(i);
            }
            
            cache.put(key, concepts);
            
            return mappedCUIs;
        } else {
            return mappedCUIs;
        }
        
        
    }
    
    /**
     * Returns "tui::sty" strings for the CUI, read from the custom dsg_ columns or from the
     * standard ones depending on useCustomSemanticTypes. If a query fails, the stack trace is
     * printed and whatever was collected so far, possibly nothing, is returned.
     */
    private List getSemanticTypes(String conceptID) {
        
        ResultSet rs = null;
        List stys = new ArrayList();
        try {
            if(useCustomSemanticTypes) {
                dsgSemanticPrepStmt.setString(1, conceptID);
                rs = dsgSemanticPrepStmt.executeQuery();
                while (rs.next()) {
                    String tui = rs.getString("dsg_tui");
                    String sty = rs.getString("dsg_sty");
                    StringBuffer buf = new StringBuffer();
                    buf.append(tui);
                    buf.append(TUI_DELIMITER);
                    buf.append(sty);
                    stys.add(buf.toString());
                }
            } else {
                semanticPrepStmt.setString(1, conceptID);
                rs = semanticPrepStmt.executeQuery();
                while (rs.next()) {
                    String tui = rs.getString("tui");
                    String sty = rs.getString("sty");
                    StringBuffer buf = new StringBuffer();
                    buf.append(tui);
                    buf.append(TUI_DELIMITER);
                    buf.append(sty);
                    stys.add(buf.toString());
                }
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        } finally {
            if (rs != null)
            {
                try {
                    rs.close();
                    rs = null;
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        
        return stys;
    }
    
    
    
    /**
     * Maps the longest suffix of the token window that yields any concept, then recursively maps
     * the tokens in front of that suffix. The list must not be empty: j is its size and the loop
     * always runs once.
     */
    private List truncateStringMatch(List terms, boolean stop, boolean stem, String suppress) {
        
        if(stop == false)
            stem = false;
        
        List mappedCUIs = new ArrayList();
        int i = 0;
        int j = terms.size();
        
        // Tries suffixes [i, j) with i moving forward. For "This is an example" it tries all four
        // words, then "is an example", then "an example", then "example".
        do {
            mappedCUIs = stemmerAndStopper(terms.subList(i, j), stop, stem, suppress);
            if (mappedCUIs.size() == 0) {
                i++;
            }
        } while ((mappedCUIs.size() == 0) && (i < j));
        
        // If no suffix mapped, i has reached j. Stepping back to j-1 drops only the last word and
        // retries the rest, so "a b c" with no match at all goes on to "a b". With a single word
        // and no match, i becomes 0 and the recursion stops.
        if (i == j) {
            i--;
        }
        
        // The prefix's results are appended after the suffix's, so concepts from later words come
        // first in the list.
        if (i > 0) {
            mappedCUIs.addAll(truncateStringMatch(terms.subList(0, i), stop, stem, suppress));
        }
        
        return mappedCUIs;
    }
    
    
    /**
     * Splits on whitespace or double quotes into records of {token, Integer start offset in term}.
     * Consecutive separators produce no empty tokens. Callers pass term+" ", which guarantees that
     * at least one separator match exists.
     */
    private List stringToList(String term) {
        Matcher matcher = pattern.matcher(term);
        List output = new ArrayList();
        
        int lastStart = -1;
        int lastEnd = -1;
        while(matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            
            Object[] record = new Object[2];
            // The first match closes the token that starts at offset 0. If the string begins with
            // a separator, that token is empty and is skipped.
            if(lastStart == -1) {
                String token = term.substring(0, start);
                if(token.length() != 0) {
                    record[0] = token;
                    record[1] = new Integer(0);
                    output.add(record);
                }
            } else {
                String token = term.substring(lastEnd, start);
                if(token.length() != 0) {
                    record[0] = token;
                    record[1] = new Integer(lastEnd);
                    output.add(record);
                }
            }
            
            lastStart = start;
            lastEnd = end;
        }
        
        // Picks up text after the last separator. Callers always add a trailing space, so this
        // only matters when the final separator is a quote or is followed by more than one
        // character.
        if(lastStart != -1 && lastEnd != -1) {
            
            if(lastEnd < term.length()-1) {
                String token = term.substring(lastEnd, term.length());
                if(token.length() != 0) {
                    Object[] record = new Object[2];
                    record[0] = token;
                    record[1] = new Integer(lastEnd);
                    output.add(record);
                }
            }
            
        }
        
        return output;
    }
    
    
    /**
     * Rejoins tokens start..end inclusive with single spaces. Original runs of whitespace and
     * quotes are not preserved, so "heart  \"attack\"" becomes "heart attack".
     */
    private String constructPhrase(List tokens, int start, int end) {
        StringBuffer buffer = new StringBuffer();
        for(int i=start; i<=end; i++) {
            Object[] record = (Object[]) tokens.get(i);
            String token = (String) record[0];
            
            buffer.append(token);
            if(i<end) {
                buffer.append(WHITESPACE);
            }
        }
        
        return buffer.toString();
    }
    
    
    
    /**
     * Maps one token window: the joined original text first, then the normalized form, then (if
     * stop) the form without stop words, then (if stem) its stemmed form. It stops at the first
     * form that finds anything. Offsets refer to the caller's term string.
     */
    private List stemmerAndStopper(List terms, boolean stop, boolean stem, String suppress) {
        
        if(stop == false)
            stem = false;
        
        List mappedCUIs = new ArrayList();
        
        if (terms.size() > 0) {
            //index records
            Object[] first_record = (Object[]) terms.get(0);
            Object[] last_record = (Object[]) terms.get(terms.size()-1);
            
            int beg_ndx = ((Integer) first_record[1]).intValue();
            int end_ndx = ((Integer) last_record[1]).intValue();
            // End offset is exclusive: the start of the last token plus its length. For "heart
            // attack", beg is 0 and end is 12.
            int end_end_ndx = ((String) last_record[0]).length() + end_ndx;
            
            int stop_beg_ndx = beg_ndx;
            int stop_end_end_ndx = end_end_ndx;
            // Moves the stopped begin offset past each leading stop word. This assumes exactly one
            // separator character after each word. For "the heart", "the" at 0 gives a stopped
            // begin of 4.
            for(int i=0; i<terms.size(); i++) {
                Object[] record = (Object[]) terms.get(i);
                String word = (String) record[0];
                int ndx = ((Integer) record[1]).intValue();
                
                if(dcs_transformer.isStopWord(word) == false) {
                    break;
                } else {
                    stop_beg_ndx = ndx + word.length() + 1;
                }
            }
            
            // Trailing stop words pull the stopped end back to one before each such word, which
            // again assumes one separator. For "heart of the", the end becomes 5 after "the" and
            // then "of" are removed.
            if(stop_beg_ndx < end_end_ndx) {
                for(int i=terms.size()-1; i>=0; i--) {
                    Object[] record = (Object[]) terms.get(i);
                    String word = (String) record[0];
                    int ndx = ((Integer) record[1]).intValue();
                    
                    if(dcs_transformer.isStopWord(word) == false) {
                        break;
                    } else {
                        stop_end_end_ndx = ndx - 1;
                    }
                }
            } else {//only stop words were found
                // When every word is a stop word, begin and end collapse to the same offset and
                // mark an empty span.
                stop_end_end_ndx = stop_beg_ndx;
            }
            
            
            String orig_term = constructPhrase(terms, 0, terms.size()-1);
            // Forms that are never computed stay empty strings. The stem form in particular stays
            // empty when stem is off, and that value is what gets stored on the concepts.
            String norm_term = EMPTY_STRING;
            String norm_stop_term = EMPTY_STRING;
            String norm_stop_stem_term = EMPTY_STRING;
            
            norm_term = dcs_transformer.normalize(orig_term);
            norm_stop_term = dcs_transformer.removeStopWords(norm_term);
            if(stem) {
                norm_stop_stem_term = dcs_transformer.stem(norm_stop_term);
            }
            
            // The transformation label passed with each form must match the trans values that
            // findConcepts groups on: orig, norm, stop or stem.
            mappedCUIs = findConcepts(orig_term, "orig", suppress);
            if(mappedCUIs.isEmpty()) {
                mappedCUIs = findConcepts(norm_term, "norm", suppress);
                if(mappedCUIs.isEmpty() && stop) {
                    mappedCUIs = findConcepts(norm_stop_term, "stop", suppress);
                    if(mappedCUIs.isEmpty() && stem) {
                        mappedCUIs = findConcepts(norm_stop_stem_term, "stem", suppress);
                    }
                }
            }
            
            // Every concept from this window gets the same fragments and offsets, including the
            // stopped offsets, which are computed even when stopping is off.
            for(int i=0; i<mappedCUIs.size(); i++) {
                UMLSConcept concept = (UMLSConcept) mappedCUIs.get(i);
                concept.setOriginalFragment(orig_term);
                concept.setNormalizedFragment(norm_term);
                concept.setNormStoppedFragment(norm_stop_term);
                concept.setNormStopStemmedFragment(norm_stop_stem_term);
                
                concept.setBeginIndex(beg_ndx);
                concept.setEndIndex(end_end_ndx);
                
                concept.setBeginStopIndex(stop_beg_ndx);
                concept.setEndStopIndex(stop_end_end_ndx);
            }
            
            
        }
        
        return mappedCUIs;
    }
    
    /**
     * Finds concepts mapping to the given string, restricted by the given suppression level.
     * Concepts are ordered by transformation level, starting with <code>_trans</code> and 
     * ending with 'orig'.
     */
    private List findConcepts(String term, String _trans, String suppress)
    {
        Hashtable unique = new Hashtable();
        List output = new ArrayList();
        ResultSet rs = null;
        
        String cui = null;
        String lui = null;
        String trans = null;
        try
        {
            
            // Exact equals(): the callers pass upper-case, trimmed level names. Anything else
            // falls back to the unsuppressed query below.
            if(suppress.equals(SUPPRESSION_NONE)) {
                mrconsoMapStmt.setString(1, term);
                rs = mrconsoMapStmt.executeQuery();
            } else if(suppress.equals(SUPPRESSION_MILD)) {
                mrconsoMapSupMildStmt.setString(1, term);
                rs = mrconsoMapSupMildStmt.executeQuery();
            } else if(suppress.equals(SUPPRESSION_STRONG)) {
                mrconsoMapSupStrongStmt.setString(1, term);
                rs = mrconsoMapSupStrongStmt.executeQuery();
            } else if(suppress.equals(SUPPRESSION_MILD_CHV)) {
                mrconsoMapSupMildChvStmt.setString(1, term);
                rs = mrconsoMapSupMildChvStmt.executeQuery();
            } else if(suppress.equals(SUPPRESSION_STRONG_CHV)) {
                mrconsoMapSupStrongChvStmt.setString(1, term);
                rs = mrconsoMapSupStrongChvStmt.executeQuery();
            } else {
                System.err.println("Suppression level - '" + suppress + "' - not recognized; switching to default: no suppression ...");
                mrconsoMapStmt.setString(1, term);
                rs = mrconsoMapStmt.executeQuery();
            }
            
            while (rs.next())
            {
                cui = rs.getString("cui");
                lui = rs.getString("lui");
                trans = rs.getString("trans");
                
                //When both 'orig' and 'norm' mapped CUIs exist,
                //    we choose the 'orig' mapped CUI.
                //When both 'orig' and 'stop' mapped CUIs exist,
                //    we choose the 'orig' mapped CUI.
                //When both 'orig' and 'stem' mapped CUIs exist,
                //    we choose the 'orig' mapped CUI.
                //When both 'norm' and 'stop' mapped CUIs exist,
                //    we choose the 'norm' mapped CUI.
                //When both 'norm' and 'stem' mapped CUIs exist,
                //    we choose the 'norm' mapped CUI.
                //When both 'stop' and 'stem' mapped CUIs exist,
                //    we choose the 'stop' mapped CUI.
                
                UMLSConcept concept = (UMLSConcept) unique.get(cui);
                // A CUI already seen is only replaced when the row's transformation label ranks
                // above the one stored, in the order orig > norm > stop > stem. An existing orig
                // entry is never replaced.
                if (concept != null) {
                    //see above
                    String existingTrans = concept.getTransformationLevel();
                    if (existingTrans.equalsIgnoreCase("norm")) {
                        if (trans.equalsIgnoreCase("orig")) {
                            concept = new UMLSConcept(cui, term);
                            concept.setLUI(lui);
                            concept.setTransformationLevel(trans);
                            concept.setSuppressionLevel(suppress);
                            unique.put(cui, concept);
                        }
                    } else if (existingTrans.equalsIgnoreCase("stop")) {
                        if (trans.equalsIgnoreCase("orig") || trans.equalsIgnoreCase("norm")) {
                            concept = new UMLSConcept(cui, term);
                            concept.setLUI(lui);
                            concept.setTransformationLevel(trans);
                            concept.setSuppressionLevel(suppress);
                            unique.put(cui, concept);
                        }
                    } else if (existingTrans.equalsIgnoreCase("stem")) {
                        if (trans.equalsIgnoreCase("orig") || trans.equalsIgnoreCase("norm") || trans.equalsIgnoreCase("stop")) {
                            concept = new UMLSConcept(cui, term);
                            concept.setLUI(lui);
                            concept.setTransformationLevel(trans);
                            concept.setSuppressionLevel(suppress);
                            unique.put(cui, concept);
                        }
                    }
                    
                } else {
                    concept = new UMLSConcept(cui, term);
                    concept.setLUI(lui);
                    concept.setTransformationLevel(trans);
                    concept.setSuppressionLevel(suppress);
                    unique.put(cui, concept);
                }
            }
            rs.close();
            
            //group the concepts by transformation level
            Hashtable conceptsByTrans = new Hashtable();
            // Buckets concepts by the trans value from the database. Hashtable iteration order is
            // unspecified, so the order within a bucket is not stable.
            Collection values = unique.values();
            Iterator it = values.iterator();
            while(it.hasNext()) {
                UMLSConcept concept = (UMLSConcept) it.next();
                String trans1 = concept.getTransformationLevel();
                List cuis = (List) conceptsByTrans.get(trans1);
                if (cuis != null) {
                    cuis.add(concept);
                    conceptsByTrans.put(trans1, cuis);
                } else {
                    cuis = new ArrayList();
                    cuis.add(concept);
                    conceptsByTrans.put(trans1, cuis);
                }
            }
            
            // Only buckets at or above the requested level are returned, and the requested level
            // comes first. For a "stop" lookup the order is stop, norm, orig, and any stem rows
            // are dropped.
            if(_trans.equalsIgnoreCase("orig")) {
                List origConcepts = (List) conceptsByTrans.get("orig");
                if (origConcepts != null) {
                    output.addAll(origConcepts);
                }
            } else if (_trans.equalsIgnoreCase("norm")) {
                List normConcepts = (List) conceptsByTrans.get("norm");
                if (normConcepts != null) {
                    output.addAll(normConcepts);
                }
                List origConcepts = (List) conceptsByTrans.get("orig");
                if (origConcepts != null) {
                    output.addAll(origConcepts);
                }
            } else if (_trans.equalsIgnoreCase("stop")) {
                List stopConcepts = (List) conceptsByTrans.get("stop");
                if (stopConcepts != null) {
                    output.addAll(stopConcepts);
                }
                List normConcepts = (List) conceptsByTrans.get("norm");
                if (normConcepts != null) {
                    output.addAll(normConcepts);
                }
                List origConcepts = (List) conceptsByTrans.get("orig");
                if (origConcepts != null) {
                    output.addAll(origConcepts);
                }
            } else if (_trans.equalsIgnoreCase("stem")) {
                List stemConcepts = (List) conceptsByTrans.get("stem");
                if (stemConcepts != null) {
                    output.addAll(stemConcepts);
                }
                List stopConcepts = (List) conceptsByTrans.get("stop");
                if (stopConcepts != null) {
                    output.addAll(stopConcepts);
                }
                List normConcepts = (List) conceptsByTrans.get("norm");
                if (normConcepts != null) {
                    output.addAll(normConcepts);
                }
                List origConcepts = (List) conceptsByTrans.get("orig");
                if (origConcepts != null) {
                    output.addAll(origConcepts);
                }
            }
            
            //look up the name and semantic types of every concept in output
            for(int i=0; i<output.size(); i++) {
                UMLSConcept concept = (UMLSConcept) output.get(i);
                umlsNamePrepStmt.setString(1, concept.getCUI());
                // rs is reassigned for each name query. Concepts with no cui_names row get the
                // placeholder name.
                rs = umlsNamePrepStmt.executeQuery();
                String umls_name = "***** NO NAME *****";
                if (rs.next())
                {
                    umls_name = rs.getString("umls_pref_name");
                }
                concept.setUmlsName(umls_name);
                
                List stys = getSemanticTypes(concept.getCUI());
                concept.setSemanticTypes(stys);
                
                // Scoring needs the name and semantic types set just above, so it has to come
                // after them.
                if(calculateRelevanceScore) {
                    double relevanceScore = computeRelevanceScore(concept);
                    concept.setRelevanceScore(relevanceScore);
                }
            }
            
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            try {
                if (rs != null)
                {
                    rs.close();
                    rs = null;
                }
            } catch (SQLException ex2) {
                ex2.printStackTrace();
            }
        }
        
        return output;
    }
    
    /**
     * Creates a key for the cache of the given args.
     *
     */
    private String constructKey(String term, boolean truncate, boolean stop, boolean stem) {
        StringBuffer output = new StringBuffer();
        output.append(term);
        output.append(DELIMITER);
        output.append(truncate);
        output.append(DELIMITER);
        output.append(stop);
        output.append(DELIMITER);
        output.append(stem);
        return output.toString();
    }
    
    
    /**
     * This method computes relevance scores in a heuristic fashion.
     */
    private double computeRelevanceScore(UMLSConcept mappedCUI) {
        String fragment = mappedCUI.getFragmentThatMapped();
        String cui = mappedCUI.getCUI();
        
        fragment = fragment.trim();
        fragment = fragment.toLowerCase();
        
        double relevance = 0.0;
        double count = 0.0;
        
        try
        {
            String umlsPrefName = mappedCUI.getUmlsName();
            umlsPrefName = umlsPrefName.trim();
            umlsPrefName = umlsPrefName.toLowerCase();
            if (umlsPrefName.equalsIgnoreCase(fragment)) {
                relevance = relevance + 100;
            }
            relevancePrepStmt.setString(1, cui);
            // LIKE prefix match on the trimmed, lower-cased fragment. Any % or _ inside the
            // fragment also act as wildcards.
            relevancePrepStmt.setString(2, fragment + "%");
            ResultSet rs = relevancePrepStmt.executeQuery();
            rs.beforeFirst();
            String name;
            double relevance_number = 10;
            //get the smallest number (inside <>) following the fragment
            //      in the names of the concept
            while (rs.next()) {
                count++;
                int temp_relevance_number = 10;
                name = rs.getString(1);
                String name_low = name.toLowerCase();
                // Looks for "fragment <n>" and parses n. A missing or non-numeric tag counts as
                // 10, which earns no bonus.
                int begin = name_low.indexOf(fragment + " <");
                if (begin > -1) {
                    begin = begin + fragment.length() + 2;
                    int end = name_low.indexOf('>', begin);
                    if (end > -1) {
                        try {
                            temp_relevance_number = Integer.parseInt(name_low.substring(begin, end));
                        } catch (NumberFormatException nfe) {
                        }
                    }
                }
                
                if (temp_relevance_number < relevance_number) {
                    relevance_number = temp_relevance_number;
                }
            }
            rs.close();
            if (relevance_number == 1) {
                relevance = relevance + 13;
            } else if (relevance_number ==2) {
                relevance = relevance + 6;
            } else if (relevance_number == 3) {
                relevance = relevance + 2;
            } else {
                relevance =relevance + 0;
            }
            
            // Example: the name "heart" equals the fragment (+100), the smallest tag is <1> (+13),
            // 3 names matched (+3), and the length is 5 (-0.010). That gives 115.99, and a "Body
            // Part, Organ, or Organ Component" type adds 8.
            relevance = relevance + count;
            //names closer to 15 characters score slightly higher
            relevance = relevance - Math.abs(15 - umlsPrefName.length()) * 0.001;
            
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }
        
        List semanticTypes = mappedCUI.getSemanticTypes();
        for (int j = 0; j < semanticTypes.size(); j++) {
            String semType = (String) semanticTypes.get(j);
            // Keeps only the part after "::", so the comparisons below are against the type name,
            // not the TUI.
            semType = semType.substring(semType.indexOf(TUI_DELIMITER) + TUI_DELIMITER.length());
            
            if (semType.equalsIgnoreCase("Body Part, Organ, or Organ Component")) {
                relevance = relevance + 8;
            }
            
            if (semType.equalsIgnoreCase("Body Space or Junction")) {
                relevance = relevance + 6;
            }
            
        }
        
        return relevance;
    }
    
    /**
     * Closes the underlying MySQL connection.
     * Should be done after this object is no longer needed.
     */
    public void close() {
        mysql_connect.close();
    }
    
    /**
     * Simple test case.
     */
    public static void main(String args[]) {
        Mapper mapper = null;
        try {
            // The test driver runs with truncation, stopping and stemming all on, at STRONG_CHV
            // suppression. Each command-line argument is one term.
            mapper = new Mapper("localhost", DEFAULT_PORT, "UMLS_2004AA", "umls_user", "CHANGE_ME");
        } catch(MapperConfigException e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }
        
        
        DecimalFormat df = new DecimalFormat("000.00");
        
        System.out.println("\n\n" +
                "note that if any stemming is performed, it is full stemming.\n" +
                "Mild stemming no longer occurs."
                );
        
        //compute map
        for(int t=0; t<args.length; t++) {
            String term = args[t];
            
            System.out.println("term = " + term);
            
            // Prints a two-row column ruler: units digits, then tens digits every ten characters.
            // It lets the printed begin and end offsets be read against the term.
            System.out.print("       ");
            for(int q=0; q<term.length(); q++)
                System.out.print(q % 10);
            
            System.out.print("\n       ");
            for(int q=0; q<term.length(); q=q+10)
                System.out.print(q / 10 + "         ");
            System.out.println("\n\n");
            
            
            
            List cons = mapper.getConceptID(term, true, true, true, Mapper.SUPPRESSION_STRONG_CHV);
            System.out.println("size = " + cons.size());
            
            for(int i=0; i<cons.size(); i++) {
                System.out.print((i+1) + " ");
                
                
                if(i<10)
                    System.out.print(" ");
                
                UMLSConcept mappedCUI = (UMLSConcept) cons.get(i);
                
                System.out.print(mappedCUI.getCUI() + " ");
                
                System.out.print(mappedCUI.getUmlsName() + "\t");
                
                System.out.print(" " + df.format(mappedCUI.getRelevanceScore()) + " ");
                
                
                System.out.print(mappedCUI.getFragmentThatMapped() + " [" + mappedCUI.getLUI() + "]\t");
                
                List semtypes = mappedCUI.getSemanticTypes();
                Iterator it = semtypes.iterator();
                while(it.hasNext()) {
                    System.out.print("<" + it.next() + ">");
                }
                System.out.println();
                System.out.println();
                System.out.println("               full string: " + mappedCUI.getFullString());
                System.out.println("               orig string: " + mappedCUI.getOriginalFragment() + "\t [" + mappedCUI.getBeginIndex() + ", " + mappedCUI.getEndIndex() + "]");
                System.out.println("               norm string: " + mappedCUI.getNormalizedFragment());
                System.out.println("          norm stop string: " + mappedCUI.getNormalizedStoppedFragment());
                System.out.println("     norm stop stem string: " + mappedCUI.getNormalizedStoppedStemmedFragment());
                System.out.println();
                System.out.println();
                System.out.println();
                System.out.println();
                System.out.println();
                System.out.println();
            }
            System.out.println("------------------------------------------------------");
        }
        
    }

    
}
