/*
 * Renders one work unit's details for a user in one of two modes: a live mode that looks the unit
 * up by name among the user's current work units, or a historical mode that loads it from the user
 * base by a numeric pointer. The path is relative, of the form <key>/index.html or <key>/, and
 * anything malformed becomes NotFoundException. In live mode an administrator of the user is also
 * routed to the restore and delete pages and sees links to them under the table.
 */
package galmelin.ui;

import java.io.IOException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import galmelin.http.HTTPResponse;
import galmelin.security.Administrator;
import galmelin.userbase.User;
import galmelin.userbase.UserBase;
import galmelin.userbase.wus.GhostWorkUnit;
import galmelin.userbase.wus.ProcessableWorkUnit;
import galmelin.userbase.wus.WorkUnit;

// write an HTML page presenting a work unit
class WorkUnitInfoPage extends PageWriter {
    /**
     * Uses the default SimpleDateFormat pattern; the constructor switches it to UTC so recording
     * times do not depend on the server's zone.
     */
    private DateFormat datef = new SimpleDateFormat();
    private NumberFormat numf = NumberFormat.getInstance();

    private User user;
    private Administrator admin;
    /**
     * Set only by the four-argument constructor, which is also the only one that sets users; the
     * live view leaves users null and never reads it.
     */
    private boolean historical = false;
    private UserBase users;

    WorkUnitInfoPage(Administrator admin, boolean can_login, User user) {
        super(admin, can_login);
        this.admin = admin;
        this.user = user;
        datef.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    // historical work unit view
    WorkUnitInfoPage(Administrator admin, boolean can_login, UserBase users,
        User user) {
        this(admin, can_login, user);
        this.users = users;
        historical = true;
    }

    public HTTPResponse writePage(String path) throws IOException,
        NotFoundException {
        WorkUnit u;
        try {
            // Exactly one slash is allowed: "12/index.html" passes and "12/a/index.html" is
            // rejected. With no slash both indexes are -1, so the check passes and substring(0,
            // -1) throws, which the RuntimeException handler turns into NotFoundException.
            int slash = path.indexOf('/');
            if (path.lastIndexOf('/') != slash)
                throw new NotFoundException(path);

            if (historical) {
                // A non-numeric key makes parseLong throw NumberFormatException, which is also
                // reported as NotFoundException.
                long pointer = Long.parseLong(path.substring(0, slash));
                u = users.lookupHistoricalWorkUnit(user, pointer);
            } else {
                String name = path.substring(0, slash);
                ProcessableWorkUnit wu = user.lookupWorkUnit(name);
                if (wu == null) throw new NotFoundException(path);
                // Restore and delete are dispatched only for an administrator of this user; for
                // anyone else these paths fall through to the suffix check below and are rejected.
                if (path.endsWith("/restore.html") && admin.canAdmin(user))
                    return new RestoreWorkUnitPage(admin, can_login, user,
                        wu).writePage(path);
                else if (path.endsWith("/delete.html") && admin.canAdmin(user))
                    return new DeleteWorkUnitPage(admin, can_login, user,
                        wu).writePage(path);

                u = wu;
            }
            // Only the work unit's index page is served here, so "name/other.html" is not found
            // even when the unit exists.
            if (!path.endsWith("/index.html") && !path.endsWith("/"))
                throw new NotFoundException(path);
        } catch(IOException e) {
            // an exception in historical view?
            if (!historical) throw e;
            // Only the historical view turns a read error into an error page; in the live view the
            // IOException propagates to the caller.
            HTTPResponse r = new HTTPResponse("GET", path, "text/html", 200,
                "OK");
            r.writeLine("<html><head><title>error</title></head>");
            r.writeLine("<body>");
            r.writeLine("<h3>Error reading historical work unit: " + e +
                "</h3>");
            r.writeLine("</body></html>");
            return r;
        } catch(RuntimeException e) {
            // Unchecked failures from parsing and lookups, such as bad substrings and numbers, are
            // reported as the path not being found.
            throw new NotFoundException(path);
        }

        HTTPResponse r = new HTTPResponse("GET", path, "text/html", 200,
            "OK");
        r.writeLine("<html><head><title>galmeLin - Work Unit Information - " +
            u + "</title></head><body>");
        writeHeader(r);
        r.writeLine("<center><h2>Work Unit Information for " + u +
            "</h2></center>");
        // The links are relative: historical pages sit one level deeper than live ones, so they
        // climb two levels to reach the user summary.
        if (historical) {
            r.writeLine("<a href=\"../\">to user history</a><br>");
            r.writeLine("<a href=\"../../index.html\">" +
                "to user summary info</a>");
        } else {
            r.writeLine("<a href=\"../index.html\">back to user " +
                "summary info</a>");
        }

        // we can't get any more info from these
        if (u instanceof GhostWorkUnit) {
            r.writeLine("<p>This is a pass-through work unit. " +
                "No information is held about it</p>");
            r.writeLine("</html></body>");
            return r;
        }

        r.writeLine("<center><table cellspacing=0 border=1" +
            " bgcolor=lightsteelblue>");
        r.writeLine("<tr><td>Name</td><td colspan=4 bgcolor=skyblue>" +
            u.dataName() + "</td></tr>");
        r.writeLine("<tr><td>Recording Time</td><td colspan=4 " +
            "bgcolor=skyblue>" + datef.format(u.infoTimeRecorded()) +
            "</td></tr>");
        r.writeLine("<tr><td>Base Frequency</td><td colspan=4 " +
            "bgcolor=skyblue>" +
            numf.format(u.infoSubbandBase()) + "</td></tr>");
        r.writeLine("<tr><td>Start RA</td><td bgcolor=skyblue>" +
            u.infoStartRa() + "</td>");
        r.writeLine("<td>End RA</td><td colspan=2 bgcolor=skyblue>" +
            u.infoEndRa() + "</td></tr>");
        r.writeLine("<tr><td>Start DEC</td><td bgcolor=skyblue>" +
            u.infoStartDec() + "</td>");
        r.writeLine("<td>End DEC</td><td colspan=2 bgcolor=skyblue>" +
            u.infoEndDec() + "</td></tr>");
        r.writeLine("<tr><td>Angle Range</td><td colspan=4 bgcolor=skyblue>" +
            u.infoAngleRange() + "</td></tr>");
        r.writeLine("<tr><td>Receiver</td><td colspan=4 bgcolor=skyblue>" +
            u.infoReceiver() + "</td></tr>");
        r.writeLine("<tr><td>Best Gaussian</td><td>score</td>" +
            "<td bgcolor=skyblue>" +
            u.procBGScore() + "</td>");
        r.writeLine("<td>power</td><td bgcolor=skyblue>" +
            u.procBGPower() + "</td></tr>");
        r.writeLine("<tr><td><td>fit</td>" +
            "<td bgcolor=skyblue>" + u.procBGFit() + "</td></tr>");
        r.writeLine("<tr><td>Best Spike</td><td>score</td>" +
            "<td bgcolor=skyblue>" + u.procBSScore() + "</td>");
        r.writeLine("<td>power</td><td bgcolor=skyblue>" +
            u.procBSPower() + "</td></tr>");
        r.writeLine("<tr><td>Best Pulse</td><td>score</td>" +
            "<td bgcolor=skyblue>" +
            u.procBPScore() + "</td>");
        r.writeLine("<td>power</td><td bgcolor=skyblue>" +
            u.procBPPower() + "</td></tr>");
        r.writeLine("<tr><td>Best Triplet</td><td>score</td>" +
            "<td bgcolor=skyblue>" + u.procBTScore() + "</td>");
        r.writeLine("<td>power</td><td bgcolor=skyblue>" +
            u.procBTPower() + "</td></tr>");
        r.writeLine("<tr><td>Tape Version</td><td colspan=4 " +
            "bgcolor=skyblue>" +
            u.infoTapeVersion() + "</td></tr>");
        r.writeLine("</table>");
        // The cast holds because in the live view u was set from the ProcessableWorkUnit looked up
        // above; the historical view skips this block.
        if (!historical && admin.canAdmin(user)) {
            ProcessableWorkUnit wu = (ProcessableWorkUnit)u;
            r.writeLine("<br>");
            // Restore is offered only while the unit is being processed; the delete link is always
            // shown to an administrator here.
            if (wu.beingProcessed() && !(wu instanceof GhostWorkUnit))
                r.writeLine("<a href=\"restore.html\">" +
                    "Restore (move to waiting queue)</a><br>");
            r.writeLine("<a href=\"delete.html\">Delete</a>");
        }
        r.writeLine("</center></html></body>");
        return r;
    }
}
