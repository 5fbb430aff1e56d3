/*
 * Sorts keys highest score first by comparing y before x. A key missing from the map counts as
 * Integer.MIN_VALUE and sorts last.
 */
package unnamed;

import java.util.Comparator;
import java.util.HashMap;

// Orders keys by descending score; keys without a score sort last.
public final class ValueComparator implements Comparator<String> {
    public final HashMap<String,Integer> scores;
    public ValueComparator(HashMap<String,Integer> scores) { this.scores = scores; }
    @Override
    public int compare(String x, String y) {
        Integer min = Integer.MIN_VALUE;
        return Integer.compare(scores.getOrDefault(y, min), scores.getOrDefault(x, min));
    }
}
