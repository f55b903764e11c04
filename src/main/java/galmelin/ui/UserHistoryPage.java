/*
 * Lists a user's past results between two dates read from the request's from and to parameters.
 * The dates are parsed and users.resultHistory is queried. Then nextResult is called until it
 * throws EOFException, with one table row written per result. A bad date or a failed query ends
 * the page early with a message; an error while reading rows closes the table and prints the stack
 * trace. Text from results passes through escapeHtml before it is written.
 */
package galmelin.ui;

import java.io.EOFException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.Date;

import galmelin.filebase.ResultHistory;
import galmelin.http.HTTPResponse;
import galmelin.jsd.Formatter;
import galmelin.security.Administrator;
import galmelin.userbase.User;
import galmelin.userbase.UserBase;
import galmelin.userbase.res.PastResult;
import galmelin.userbase.wus.WorkUnit;

class UserHistoryPage extends PageWriter {

    private User user;
    private UserBase users;
    private Administrator admin;

    /**
     * Replaces the five HTML-special characters with entities, so a<b&c becomes a&lt;b&amp;c; a
     * null value becomes the text null through String.valueOf.
     */
    private static String escapeHtml(Object value) {
	String s = String.valueOf(value);
	StringBuffer sb = new StringBuffer(s.length());
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    switch (c) {
	    case '<': sb.append("&lt;"); break;
	    case '>': sb.append("&gt;"); break;
	    case '&': sb.append("&amp;"); break;
	    case '"': sb.append("&quot;"); break;
	    case '\'': sb.append("&#39;"); break;
	    default: sb.append(c);
	    }
	}
	return sb.toString();
    }

    UserHistoryPage(PageWriter parent_, Administrator admin_, UserBase users_, User user_) {
	// The parent passed in is the UserInfoPage that has already called scanPost on the request
	// path; this page calls readPostParam without scanning again.
	super(parent_, admin_);
	user = user_;
	users = users_;
	admin = admin_;
    }

    public HTTPResponse writePage(String doc) throws IOException, NotFoundException {
	Date from, to;
	HTTPResponse out = new HTTPResponse("GET", doc, "text/html", 200, "OK");
	out.writeLine("<html><head><title>galmeLin - Result History - "+user+"</title></head><body>");
	writeHeader(out);

	out.writeLine("<center><h2>Result History for "+user+"</h2></center>");
	out.writeLine("<a href=\"index.html\">new history range</a><br>");
	out.writeLine("<a href=\"../index.html\">back to user info page</a><br><br><center>");

	ResultHistory hist = null;

	try {
	    // Either parse may throw ParseException, which is reported with its message before any
	    // history is read.
	    from = Formatter.parseInputDate(readPostParam("from"), false);
	    to = Formatter.parseInputDate(readPostParam("to"), true);
	    hist = users.resultHistory(user, true, from, to);
	    out.writeLine("<h3>Result history between "+Formatter.inputDate(from)+"");
	    out.writeLine("and "+Formatter.inputDate(to)+"</h3>");
	}

	catch (ParseException pe) {
	    out.writeLine("<h3>Invalid date entered: "+pe.getMessage()+"</h3>");
	    out.writeLine("</center></html></body>");
	    return out;
	}

	catch (Exception e) {
	    out.writeLine("<h3>Error reading result history: "+e+"</h3>");
	    out.writeLine("</center></html></body>");
	    return out;
	}

	// hasMoreHistory is checked once, only to choose between the empty message and the table.
	if (!hist.hasMoreHistory())
	    out.writeLine("<h3>This user has no recorded result history for the specified date range</h3>");
	else {
	    out.writeLine("<table border=1 cellspacing=0 bgcolor=skyblue>");
	    out.writeLine("<tr bgcolor=lightsteelblue>");
	    out.writeLine("<th>Name<th>Machine<th>CPU Time<th>Sent<th>Calculated<th>Received<th>Angle</tr>");

	    // The loop has no exit condition of its own: EOFException from nextResult is the normal
	    // end of the history.
	    for (;;) try {
		PastResult res = hist.nextResult();
		out.writeLine("<tr><td>");
		if (res.hasWorkUnit()) {
		    // The link is relative to .../history/view.html, so it resolves to
		    // /users/<id>/history/<pointer>/, which UserInfoPage routes to a WorkUnitInfoPage.
		    long wu = res.getWorkUnit().pointer();
		    out.writeLine("<a href=\""+wu+"/\">"+escapeHtml(res.dataName())+"</a>");
		}
		else
		    out.writeLine(escapeHtml(res.dataName()));
		out.writeLine("</td>");
		out.writeLine("<td>"+escapeHtml(res.machineName())+"</td>");
		out.writeLine("<td>"+Formatter.cpuTime(res.cpuTime())+"</td>");
		out.writeLine("<td>"+Formatter.date(res.dateSent())+"</td>");
		out.writeLine("<td>"+Formatter.date(res.dateCalculated())+"</td>");
		// Rows without a work unit get no Received or Angle cells, so they are two cells shorter
		// than the header.
		if (res.hasWorkUnit()) {
		    WorkUnit wu = res.getWorkUnit();
		    out.writeLine("<td>"+Formatter.date(wu.getDownloadDate())+"</td>");
		    out.writeLine("<td>"+wu.infoAngleRange()+"</td>");
		}
	    }

	    catch (EOFException eof) {
		break;
	    }

	    catch (Exception e) {
		out.writeLine("</table>");
		StringWriter st = new StringWriter();
		e.printStackTrace(new PrintWriter(st));
		out.writeLine("<h3>Error reading result history:</h3></center>");
		out.writeLine("<pre>"+st.toString()+"</pre>");
		out.writeLine("</html></body>");
		return out;
	    }

	    out.writeLine("</table>");
	}
	out.writeLine("</center></html></body>");
	return out;
    }

}
