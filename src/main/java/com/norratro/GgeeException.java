package com.norratro;

/**
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
public class GgeeException extends Exception {
    /**
     * @param message
     *         Exception message explaining the error.
     */
    public GgeeException(String message) {
        super(message);
    }
}
