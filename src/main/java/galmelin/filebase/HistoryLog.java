package galmelin.filebase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Date;

import galmelin.jsd.ActivityLog;
import galmelin.parser.CSVParser;
import galmelin.userbase.User;
import galmelin.userbase.res.PastResult;
import galmelin.userbase.res.Result;
import galmelin.userbase.wus.PastWorkUnit;

/** 
 *  A basic results history log.
 */
public class HistoryLog {
    private FileTree hardstore;
    private static final String line_sep
	= System.getProperty("line.separator");

    HistoryLog(FileTree hardstore) {
	this.hardstore = hardstore;
    }

    /**
     *  Lookup a work-unit from the history log.
     *
     *  @param u The user whose work unit log to search
     *
     *  @param offset The offset in the log file of the start of the line
     */
    synchronized PastWorkUnit lookupWorkUnit(User u, long offset)
	throws IOException
    {
	// Reads back the single CSV line that starts at offset, the byte position that writeLine
	// returned when the line was appended.
	File f=hardstore.getHistoryFile(u);
	InputStream in=new FileInputStream(f);
	try {
	    in.skip(offset);
	    CSVParser p=new CSVParser(in);
	    return new PastWorkUnit(offset,p.parseLine());
	} finally { in.close(); }
    }
        
    /**
     * Appends one line at the end of the user's history file and returns the byte offset where it
     * starts. Holding the lock while the length is read and the write is made keeps concurrent
     * appends from sharing an offset.
     */
    private synchronized long writeLine(User u, String l) throws IOException {
	File f=hardstore.getHistoryFile(u);
	RandomAccessFile in=new RandomAccessFile(f,"rw");
	try {
	    long offset=in.length();
	    in.seek(offset);
	    in.write(l.getBytes());
	    // Falls back to '\n' when the line.separator property is not set.
	    if (line_sep == null) in.write('\n');
	    else in.write(line_sep.getBytes());
	    return offset;
	} finally { in.close(); }
    }

    /**
     *  Lookup a recently logged work-unit via the user's history index.
     *
     *  @param u The user whose work unit log to search
     *
     *  @param dataname The name of the data for which a work unit is required.
     */
    public PastWorkUnit lookupRecentWorkUnit(User u,String dataname)
	throws IOException
    {
	return recentWorkUnit(u,dataname,false);
    }

    /**
     * When dont_lose_it is true and the entry is found, the history index is saved straight away.
     * A save failure is only logged, and the lookup still goes ahead. A missing entry or a
     * negative pointer ends in UnknownWorkUnitException.
     */
    private PastWorkUnit recentWorkUnit(User u,String dataname,
					boolean dont_lose_it)
	throws IOException
    {
	HistoryIndex hsi=u.getHistoryIndex();
	long ptr;
	try {
	    ptr=hsi.lookupPointer(dataname,dont_lose_it);
	} catch (UnknownWorkUnitException e) {
	    ptr=-1;
	}
	if (ptr >= 0) {
	    if (dont_lose_it) {
		try {
		    hardstore.writeOut(u,hsi);
		} catch (Exception e) {  
                    ActivityLog.logException(
                    "writing history index",e);
                }
	    }
	    return lookupWorkUnit(u,ptr);
	} else {
	    throw new UnknownWorkUnitException(
			   ""+u+" : "+dataname);
	}
    }

    /**
     *  Log a result at finish time
     *
     *  <p>Logs any exception raised on error
     */
    void logResult(Result r) {
	// A result is logged with its work unit if the index still knows that work unit, otherwise on
	// its own. No exception reaches the caller; each one is only logged.
	try {
	    PastWorkUnit pwu;
	    try {
		pwu=recentWorkUnit(r.getUser(),r.dataName(),true);
	    } catch (UnknownWorkUnitException e) {
		pwu=null;
	    }
	    if (pwu == null) {
		logResult(new PastResult(r));
	    } else {
		logResult(new PastResult(r,pwu));
	    }
	} catch(Exception e) { 
            ActivityLog.logException("logging result",e);
        }
    }

    private void logResult(PastResult r) throws IOException {
	User u=r.getUser();
	writeLine(u,r.writeToCSV());
    }

    /**
     *  Log a work-unit at finish time
     */
    void logWorkUnit(PastWorkUnit w) {
	User u=w.getUser();
	try {
	    // The line's offset is stored on the work unit and in the index before the index is saved,
	    // so later lookups can seek straight to it.
	    long l=writeLine(u,w.writeToCSV());
	    w.written(l);
	    HistoryIndex hsi=u.getHistoryIndex();
	    hsi.newWorkunit(w.dataName(),l);
	    hardstore.writeOut(u,hsi);
	} catch(Exception e) { 
            ActivityLog.logException("logging work unit",e);
        }
    }

    /**
     *  Read a range from the history
     *
     *  @param u The user whose log to read
     *
     *  @param sentnotcalc If set, results are dated by when they were sent
     *                     rather than when they were calculated.
     *
     *  @param d1 Only look at results with dates from this date
     *
     *  @param d2 Only look at results with dates up to this date
     *
     */
    ResultHistory readHistory(User u,boolean sentnotcalc,Date d1,
			      Date d2) throws IOException {
	return new ResultHistoryRange(hardstore.getHistoryFile(u),
				      sentnotcalc,d1,d2);
    }

    /**
     *  Read the latest results from the history.
     *
     *  @param u The user whose log to read
     *
     *  @param sentnotcalc If set, results are dated by when they were sent
     *                     rather than when they were calculated.
     *
     *  @param d1 Only look at results with dates from this date
     *
     *  @param offset Only look for results from this file offset onwards
     *
     */
    ResultHistory readHistory(User u,boolean sentnotcalc,Date d1,
			      long offset) throws IOException {
	return new ResultHistoryRange(hardstore.getHistoryFile(u),
				      sentnotcalc,d1,offset);
    }
}
