/*
 * Checked exception that holds only the message given to its constructor.
 */
package unnamed;

public final class PackageException extends Exception {
    public PackageException(String message) {
        super(message);
    }
}
