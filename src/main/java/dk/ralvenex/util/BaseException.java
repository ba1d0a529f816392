package dk.ralvenex.util;

/**
 * The checked exception of the code base. Subclasses add what they carry; the cause, when given,
 * is kept as the Throwable cause.
 */
public class BaseException extends Exception {

    public BaseException() {
        super();
    }

    public BaseException(String message) {
        super(message);
    }

    public BaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
