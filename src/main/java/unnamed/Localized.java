/* AuthUtil under the name the licence and photo listeners use. */
package unnamed;

public final class Localized extends AuthUtil {
    public static String text(String tr, String en) {
        return localize(tr, en);
    }
}
