package galmelin.filebase;

import java.io.IOException;

/**
 *  Thrown when HistoryLog is asked to look up a work-unit that's not logged
 *  in its index.
 */
class UnknownWorkUnitException extends IOException {
    /**
     * Extends IOException so it passes through methods that declare only IOException.
     */
    UnknownWorkUnitException(String s) { super(s); }
}
