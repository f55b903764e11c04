package galmelin.server;

/** An exception thrown when an error occurs that must generate an
    error reply to be sent back to the client */
public class BadOperationException extends Exception {
	/**
	 * The reason becomes the exception message. Only classes in this package can throw it.
	 */
	BadOperationException(String reason) { super(reason); }
}
