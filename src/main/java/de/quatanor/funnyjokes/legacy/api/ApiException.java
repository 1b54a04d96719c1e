package de.quatanor.funnyjokes.legacy.api;

/**
 * A non-2xx reply from the backend. The message is the server's own error text.
 */
public class ApiException extends Exception {
    private final int statusCode;

    public ApiException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
