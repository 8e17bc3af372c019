package dsg.umlsmap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Mapper's mapping cache: holds at most maxSize entries, and a put past that drops the least
 * recently used one (get counts as a use).
 */
public class LRUCache extends LinkedHashMap {

	private static final long serialVersionUID = 1270392710498355171L;

	private int maxSize;

	public LRUCache(int maxSize) {
		super(16, 0.75f, true); // access order
		this.maxSize = maxSize;
	}

	/**
	 * Runs after each put; with maxSize 0 or less every new entry is removed at once, so nothing
	 * is kept.
	 */
	protected boolean removeEldestEntry(Map.Entry eldest) {
		return size() > maxSize;
	}
}
