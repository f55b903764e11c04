/*
 * Checked exception holding just a message string, with no other state.
 */
package galmelin.http;

public class BadResponseException extends Exception {
    public BadResponseException(String s) { super(s); }
}
