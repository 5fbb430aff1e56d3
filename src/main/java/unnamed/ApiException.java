/*
 * Failure carrying a numeric status and a server error code; fetchControl inspects both.
 */
package unnamed;

public final class ApiException extends Exception {
    public final int code;
    public final String errorCode;
    public ApiException(int code, String message, String errorCode) {
        super(message);
        this.code = code;
        this.errorCode = errorCode;
    }
}
