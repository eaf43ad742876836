package ly.img.android;

/**
 * Thrown when the license cannot be read, does not verify or does not answer a question.
 */
public class AuthorizationException extends RuntimeException {

    /**
     * Unchecked, so callers of authorize and hasFeature need not declare it.
     */
    public AuthorizationException(String message) {
        super(message);
    }

    public AuthorizationException(String message, Throwable cause) {
        super(message, cause);
    }
}
