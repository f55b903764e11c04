/*
 * Serves paths of the form /users/<id>/...: writePage parses the numeric user id and looks the
 * user up. It then either delegates to the history, stats, edit or work-unit pages, or, for the
 * user's own index, renders cache state, active and waiting work units, queued results and the
 * last activity dates. Any RuntimeException during routing, such as a non-numeric id or a missing
 * slash, becomes NotFoundException. listWorkUnits writes the rows for both work-unit tables and
 * reads has_access, so writePage sets that field before calling it.
 */
package galmelin.ui;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;

import galmelin.http.HTTPResponse;
import galmelin.jsd.Formatter;
import galmelin.security.Administrator;
import galmelin.userbase.User;
import galmelin.userbase.UserBase;
import galmelin.userbase.res.Result;
import galmelin.userbase.wus.GhostWorkUnit;
import galmelin.userbase.wus.PastWorkUnit;
import galmelin.userbase.wus.ProcessableWorkUnit;

class UserInfoPage extends PageWriter {

    private UserBase users;
    private DateFormat datef = DateFormat.getDateInstance();
    private Administrator admin;
    /**
     * Set from canAdmin in writePage; it controls the restore column in listWorkUnits and the
     * matching blank header cell.
     */
    private boolean has_access = false;

    UserInfoPage(Administrator admin_, boolean tryagain, UserBase users_) {
	super(admin_, tryagain);
	users = users_;
	admin = admin_;
    }

    /**
     * Escapes the five HTML-special characters as entities; used on names and machine text written
     * into cells and hrefs.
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

    /**
     * processing_links adds the progress column, and the restore column when has_access is also
     * set. It is true for the active table and false for the waiting one, whose header has neither
     * column.
     */
    private void listWorkUnits(HTTPResponse out, Enumeration en, boolean processing_links, boolean show_vlar) throws IOException {
	while (en.hasMoreElements()) {
	    ProcessableWorkUnit pwu = (ProcessableWorkUnit) en.nextElement();
	    // GhostWorkUnit entries get no link and show (PT) in place of an angle range.
	    boolean unprocessed = pwu instanceof GhostWorkUnit;
	    out.writeLine("<tr align=center>");
	    if (processing_links && has_access)
		out.writeLine("<td><a href=\""+escapeHtml(pwu.dataName())+"/restore.html\">restore</a></td>");
	    if (!unprocessed) {
		out.writeLine("<td><a href=\""+escapeHtml(pwu.dataName())+"/\">");
		out.writeLine(escapeHtml(pwu.dataName())+"</a></td>");
	    } else
		out.writeLine("<td>"+escapeHtml(pwu.dataName())+"</td>");
	    out.writeLine("<td>"+datef.format(pwu.getDownloadDate())+"</td>");
	    if (unprocessed)
		out.writeLine("<td>(PT)</td>");
	    else if (show_vlar && pwu.hasVLAR())
		out.writeLine("<td><font color=red>"+pwu.infoAngleRange()+"</font></td>");
	    else
		out.writeLine("<td>"+pwu.infoAngleRange()+"</td>");
	    if (processing_links) {
		float fraction = pwu.getProgress();
		// A negative progress means none is known, so only the machine is shown. Otherwise the
		// value is rounded to one decimal: 37.46 becomes 374.6, rounds to 375, and prints as 37.5.
		if (fraction>=0f) {
		    fraction = Math.round(fraction*10f)/10f;
		    out.writeLine("<td>"+fraction+"% on "+escapeHtml(pwu.procMachineName()));
		    if (pwu.isStalled())
			out.writeLine("stalled?");
		    out.writeLine("</td>");
		} else
		    out.writeLine("<td>"+escapeHtml(pwu.procMachineName())+"</td>");
	    }
	    out.writeLine("</tr>");
	}
    }

    public HTTPResponse writePage(String doc) throws IOException, NotFoundException {

	User user; {
	    try {
		// For /users/42/history/ the path is 42/history/ and firstslash is 2; a path with no slash
		// makes substring throw, which becomes NotFoundException.
		String path = doc.substring(7);    // skip leading slash and 'users/'
		int firstslash = path.indexOf('/');
		long userid = Long.valueOf(path.substring(0, firstslash)).longValue();
		user = users.lookup(userid);
		if (user==null)
		    throw new NotFoundException(doc);
		// A second slash means a nested path under the user, so the history and work-unit pages
		// are tried first.
		if (path.lastIndexOf('/')!=firstslash) {
		    if (path.endsWith("/history/")||path.endsWith("/history/index.html"))
			return new UserHistorySelectPage(admin, can_login, user).writePage(doc);

		    String newdoc = scanPost(path);
		    // The remaining tests match the string returned by scanPost. indexOf equals firstslash
		    // when history/ directly follows the id; adding 9, the length of /history/, leaves the
		    // work-unit part, so 42/history/123/ gives 123/.
		    if (newdoc.endsWith("/history/view.html"))
			return new UserHistoryPage(this, admin, users, user).writePage(doc);
		    else if (newdoc.indexOf("/history/")==firstslash)
			return new WorkUnitInfoPage(admin, can_login, users, user).writePage(newdoc.substring(firstslash+9));
		    else
			return new WorkUnitInfoPage(admin, can_login, user).writePage(newdoc.substring(firstslash+1));		    
		}
		// stats.html and edit.html are matched against the path before scanPost runs.
		if (path.endsWith("/stats.html"))
		    return new UserStatsPage(admin, can_login, users, user).writePage(doc);
		else if (path.endsWith("/edit.html")&&admin.canEditUsers())
		    return new UserEditPage(admin, can_login, user).writePage(doc);

		String ndoc = scanPost(path);
		// edit_post.html is matched only against the scanned string. Anything left that is not the
		// user's index, including edit.html without canEditUsers, is reported as not found.
		if (ndoc.endsWith("/edit_post.html")&&admin.canEditUsers())
		    return new UserEditPostPage(admin, can_login, users, user).writePage(doc);
		else if (!ndoc.endsWith("/index.html")&&!ndoc.endsWith("/"))
		    throw new NotFoundException(doc);
	    }

	    catch (RuntimeException e) {
		// This also catches runtime failures raised inside the delegated writePage calls above and
		// reports them as not found.
		throw new NotFoundException(doc);
	    }
	}

	has_access = admin.canAdmin(user);

	HTTPResponse out = new HTTPResponse("GET", doc, "text/html", 200, "OK");
	out.writeLine("<html><head><title>galmeLin - User Information - "+user+"</title></head><body>");
	writeHeader(out);

	out.writeLine("<center><h2>User Information for "+user.UILabel(admin.canViewEmailAddr())+"</h2></center>");
	out.writeLine("<a href=\"/users/index.html\">back to user list page</a><br>");
	out.writeLine("<a href=\"history/\">view result history for this user</a><br>");
	out.writeLine("<a href=\"stats.html\">view statistics for this user</a><center>");
	out.writeLine("<h4>Cache size is "+user.getCacheSize()+" .. ");
	if (user.pendingWorkUnits())
	    out.writeLine("waiting for more work units to fill cache");
	else if (user.cacheFull())
	    out.writeLine("Work Unit cache is full");
	out.writeLine("</h4>");


	// hasMoreElements does not advance an Enumeration; the listing below asks activeWorkUnits for
	// a new one.
	if (!user.activeWorkUnits().hasMoreElements())
	    out.writeLine("<h3>This user has no active works units</h3>");

	else {
	    out.writeLine("<table border=1 cellspacing=0 bgcolor=skyblue>");
	    out.writeLine("<caption align=top><h3>"+user.countActiveWUs()+" Active WorkUnits</h3></caption>");
	    out.writeLine("<tr bgcolor=lightsteelblue>");
	    if (has_access) out.writeLine("<th>");
	    out.writeLine("<th>Name<th>Download date<th>Angle<th>Machine</tr>");

	    listWorkUnits(out, user.activeWorkUnits(), true, user.VLARREnabled());

	    out.writeLine("</table>");
	}
	
	if (!user.waitingWorkUnits().hasMoreElements())
	    out.writeLine("<h3>This user has no waiting work units</h3>");

	else {
	    out.writeLine("<br><table border=1 cellspacing=0 bgcolor=skyblue>");
	    out.writeLine("<caption align=top><h3>"+user.countQueuedWUs()+" Waiting WorkUnits</h3></caption>");
	    out.writeLine("<tr bgcolor=lightsteelblue><th>Name<th>Download date<th>Angle</tr>");

	    listWorkUnits(out, user.waitingWorkUnits(), false, user.VLARREnabled());

	    out.writeLine("</table>");
	}

	// The same enumeration is tested here and then walked, which works because hasMoreElements
	// does not consume an element.
	Enumeration reslist = user.results();
	if (reslist.hasMoreElements()) {
	    out.writeLine("<br><table border=1 cellspacing=0 bgcolor=skyblue>");
	    out.writeLine("<caption align=top><h3>"+user.countQueuedResults()+" Queued Results</h3></caption>");
	    out.writeLine("<tr bgcolor=lightsteelblue><th>Name<th>Date received<th>CPU Time<th>Machine<th>Dirty?</tr>");

	    while (reslist.hasMoreElements()) {
		Result res = (Result) reslist.nextElement();
		out.writeLine("<tr align=center>");
		if (res.hasWorkUnit()) {
		    PastWorkUnit wu = res.getWorkUnit();
		    // The link is relative to /users/<id>/, so it resolves under history/, and
		    // UserInfoPage routes it to a WorkUnitInfoPage built with the user base.
		    out.writeLine("<td><a href=\"history/"+wu.pointer()+"/\">"+escapeHtml(res.dataName())+"</a></td>");
		}
		else
		    out.writeLine("<td>"+escapeHtml(res.dataName())+"</td>");
		Date rcvd = res.getDateReceived();
		out.writeLine("<td>"+datef.format(rcvd)+"</td>");
		out.writeLine("<td>"+Formatter.cpuTime(res.dataCPUTime())+"</td>");
		out.writeLine("<td>"+escapeHtml(res.machineName())+"</td>");
		// Results that are not dirty get no Dirty? cell at all.
		if (res.isDirty())
		    out.writeLine("<td>Yes</td>");
		out.writeLine("</tr>");
	    }

	    out.writeLine("</table>");
	}
	else out.writeLine("<h3>This user has no queued results</h3>");

	out.writeLine("<p>");
	Date last_result, last_worku; {
	    last_result = user.lastResultReceived();
	    last_worku  = user.lastWorkUnitRequested();
	    // A null date means none has been recorded, and the page shows it as unknown.
	    if (last_result==null)
		out.writeLine("Date of last received result unknown<br>");
	    else
		out.writeLine("Last result received on "+datef.format(last_result)+"<br>");
	    if (last_worku==null)
		out.writeLine("Date of last work unit request unknown</p>");
	    else
		out.writeLine("Last work unit requested on "+datef.format(last_worku)+"</p>");
	}
	out.writeLine("</center></html></body>");
	return out;
    }

}
