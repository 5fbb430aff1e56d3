/*
 * Supplies fixed conversation-opener prompts in Turkish and English, plus keyword matching on
 * free-text interest lists. A list is split into lowercase, ordered, unique words, and two lists
 * are intersected.
 */
package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public abstract class TopicUtils {
  /**
   * Lowercasing with Turkish rules maps "I" to dotless "ı" and "İ" to "i", so the same spelling of
   * a word matches on every device.
   */
  public static final Locale TURKISH = new Locale("tr", "TR");
  public static final String[] TURKISH_PROMPTS = new String[] {
      "Selam! Buralarda en sevdiğin kahve yeri neresi?",
      "Bugün seni en çok ne güldürdü?",
      "Hafta sonu için planın var mı?",
      "Son okuduğun/izlediğin ve tavsiye edeceğin şey ne?",
      "Ortak ilgi alanımızı gördüm, sen bu işe nasıl başladın?",
      "Yakınlarda keşfetmemi önerdiğin bir yer var mı?"
  };
  public static final String[] ENGLISH_PROMPTS = new String[] {
      "Hi! What's your favorite coffee spot around here?",
      "What made you laugh today?",
      "Any plans for the weekend?",
      "What's something you've read or watched recently that you'd recommend?",
      "I noticed our shared interest. How did you get into it?",
      "Is there somewhere nearby you think I should visit?"
  };

    public static LinkedHashSet parseKeywords(String value) {
    LinkedHashSet<String> words = new LinkedHashSet<>();
    if (value == null) return words;
    // Splits on runs of commas, semicolons, slashes, hashes or newlines; "Kahve, Kitap;#müzik"
    // gives "Kahve", " Kitap", "müzik".
    String[] parts = value.split("[,;/#\n]+");
    for (String part : parts) {
      String word = part.trim().toLowerCase(TURKISH);
      // Blank parts, such as the one before a leading separator, are dropped; repeats collapse and
      // keep the order of their first occurrence.
      if (!word.isEmpty()) words.add(word);
    }
    return words;
  }

  public static ArrayList commonKeywords(String mine, String remote) {
    Set first = parseKeywords(mine);
    ArrayList<String> common = new ArrayList<>();
    // The result follows the remote order without duplicates: mine "kahve,kitap" and remote
    // "Kitap/spor/kahve" give [kitap, kahve].
    for (String word : (LinkedHashSet<String>) parseKeywords(remote)) {
      if (first.contains(word)) common.add(word);
    }
    return common;
  }
}
