/*
 * Checked exception type with no fields, message or behaviour of its own.
 */
package galmelin.ui;

public class ChallengeException extends Exception
{
}
