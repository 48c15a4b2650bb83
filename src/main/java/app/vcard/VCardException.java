package app.vcard;

/**
 * A vCard stream that can't be parsed: a card that is not closed, or a line that is not a
 * property.
 */
public class VCardException extends Exception {
    public VCardException(String message) {
        super(message);
    }

    public VCardException(String message, Throwable cause) {
        super(message, cause);
    }
}
