/*
 * Checked exception that carries only a text message, nothing else.
 */
package galmelin.http;

public class BadHeaderException extends Exception {
    public BadHeaderException(String s) { super(s); }
}
