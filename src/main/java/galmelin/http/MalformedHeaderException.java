package galmelin.http;

/**
 * This exception is thrown when part of a HTTP header cannot be
 * properly read.
 */
public class MalformedHeaderException extends Exception {
	public MalformedHeaderException(String s) {
		super(s);
	}
}
