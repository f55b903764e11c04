package galmelin.filebase;

import java.io.IOException;

import galmelin.userbase.res.PastResult;

/**
 *  Interface class providing a functionality for providing access to
 *  result history.
 */
public interface ResultHistory {
    /** 
     * Returns true if more elements exist in the history stream
     */
    public boolean hasMoreHistory();
    /**
     * Returns the next history result
     */
    public PastResult nextResult() throws IOException;
    /** Close the matched result stream
     *  Irrelevant in some interface classes that don't actually
     *  hold files open.
     */
    public void close();
}
