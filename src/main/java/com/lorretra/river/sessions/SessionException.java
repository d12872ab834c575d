/*
 * Checked exception that a session delegator throws when its source cannot be opened, read or
 * closed; it carries the underlying cause.
 */
package com.lorretra.river.sessions;

public class SessionException extends Exception {

    public SessionException(Throwable cause) {
        super(cause);
    }
}
