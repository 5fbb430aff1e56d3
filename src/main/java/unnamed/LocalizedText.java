/* AuthUtil under the name the screens use; t picks the Turkish or English text. */
package unnamed;

public final class LocalizedText extends AuthUtil {
    public static String t(String tr, String en) {
        return localize(tr, en);
    }
}
