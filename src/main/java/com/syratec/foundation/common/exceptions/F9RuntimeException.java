package com.syratec.foundation.common.exceptions;

/**
 * Unchecked failure of the foundation libraries.
 */
public class F9RuntimeException extends RuntimeException {
    /**
     * Only a message is kept, so callers fold the cause into its text.
     */
    public F9RuntimeException(String message) {
        super(message);
    }
}
