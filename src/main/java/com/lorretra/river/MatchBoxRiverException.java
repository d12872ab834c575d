/*
 * Unchecked exception used to abort river construction when a setting is missing or invalid.
 */
package com.lorretra.river;

public class MatchBoxRiverException extends RuntimeException {
    public MatchBoxRiverException(String message) {
        super(message);
    }

    public MatchBoxRiverException(String message, Throwable cause) {
        super(message, cause);
    }

	public MatchBoxRiverException(Throwable cause) {
		super(cause);
	}
}
