package dsg.umlsmap;

import opennlp.tools.stemmer.PorterStemmer;

/**
 * Full Porter stemming of one word at a time: add() each character, stem_full(), then read the
 * stem with toString(). The first add() after a stem starts a new word.
 */
public class Stemmer {

	private PorterStemmer porter = new PorterStemmer();

	private boolean stemmed;

	/**
	 * Resetting here, not in stem_full, keeps toString() returning the stem until the next word's
	 * first character arrives.
	 */
	public void add(char ch) {
		if (stemmed) {
			porter.reset(); // PorterStemmer.stem() keeps the word it stemmed
			stemmed = false;
		}
		porter.add(ch);
	}

	public void stem_full() {
		porter.stem();
		stemmed = true;
	}

	public String toString() {
		return porter.toString();
	}
}
