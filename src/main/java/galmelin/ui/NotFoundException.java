/*
 * Checked exception carrying a message; PageWriter.writePage declares it for pages that cannot
 * find what was asked for.
 */
package galmelin.ui;

class NotFoundException extends Exception
{
    NotFoundException(String message)
    {
        super(message);
    }
}
