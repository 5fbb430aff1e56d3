/* Runtime flag word that ApiClient reads under its class lock. */
package unnamed;

public final class RuntimeFlags {
    public static int value;
}
