/*
 * Unchecked exception that passes only a message to RuntimeException.
 */
package galmelin.userbase;

class NotYetKnownException extends RuntimeException {
    NotYetKnownException (String message) {
	super(message);
    }
}
