/*
 * Filters a full result history down to results dated within a range, using either the sent or the
 * calculated date. The constructor opens the underlying history at a byte offset. It then reads
 * ahead to the first result on or after the start date and buffers it in res_first, which
 * nextResult hands out before reading on. Any failure while opening or skipping just leaves the
 * range closed.
 */
package galmelin.filebase;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.Date;

import galmelin.userbase.res.PastResult;

/** 
 *  An implementation of {@link galmelin.filebase.ResultHistory} which
 *  limits the set of results to a restricted range of dates.
 *
 *  Note: if you use the sentnotcalc option the from date is only
 *        used to find the first result; later results are not
 *        filtered by it.
 */
public class ResultHistoryRange 
    implements ResultHistory 
{

    private Date date_from;
    private Date date_to;
    private FullResultHistory fullhis;
    private PastResult res_first;
    private boolean sentnotcalc;

    ResultHistoryRange(File f,boolean sentnotcalc,Date d1,Date d2) {
	this(f,sentnotcalc,d1,d2,0);
    }

    ResultHistoryRange(File f,boolean sentnotcalc,Date d,long offset) {
	this(f,sentnotcalc,d,null,offset);
    }

    ResultHistoryRange(
		       File f,boolean sentnotcalc,Date d1,Date d2,long offs) {
	date_to=d2;
	date_from=d1;
	this.sentnotcalc=sentnotcalc;
	try {
	    fullhis=new FullResultHistory(f,offs);
	    skipTo(date_from);
	} catch (Exception e) {
	    close();
	}
    }

    /**
     * Leaves res_first null and the range closed when the history is empty, when its first result
     * already falls after date_to, or when no result reaches d.
     */
    private void skipTo(Date d) throws IOException {
	res_first=null;
	if (!fullhis.hasMoreHistory()) {
	    close();
	    return;
	}
	PastResult r=fullhis.nextResult();
	Date first_date = (sentnotcalc ? r.dateSent() : r.dateCalculated());
	if (date_to != null && first_date.after(date_to)) {
	    close();
	    return;
	}
	while (res_first == null && fullhis.hasMoreHistory()) {
	    Date r_date = (sentnotcalc ? r.dateSent() : r.dateCalculated());
	    if (!r_date.before(d)) {
		res_first = r;
	    } else {
		r = fullhis.nextResult();
	    }
	}
	if (res_first == null) close(); 
    }

    /**
     * True until the range is closed; reaching the end date shows up as an EOFException from
     * nextResult rather than as false here.
     */
    public boolean hasMoreHistory() {
	if (fullhis == null) return false;
	return true;
    }

    public PastResult nextResult() throws IOException {
	if (fullhis == null) throw(new IOException("history closed"));
	PastResult r;
	if (res_first != null) {
	    r=res_first;
	    res_first=null;
	} else {
	    r=fullhis.nextResult();
	}
	Date dnow = (sentnotcalc ? r.dateSent() : r.dateCalculated());
	if (date_to!=null && dnow.after(date_to)) {
	    close();
	    throw(new EOFException("range reached"));
	}
	if (!sentnotcalc && dnow.before(date_from)) {
	    return nextResult();
	}
	return r;
    }

    public void close() {
	if (fullhis != null) {
	    fullhis.close();
	    fullhis=null;
	}
    }
}
