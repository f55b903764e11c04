/*
 * Builds a seven-day results summary for one user: it fetches the user's result history from a
 * week ago, counts results into seven day slots ending today, then writes averages, a bar chart
 * and per-day counts. The pointer of the first result read is stored on the user and passed back
 * in on the next view. Read errors end the page early with a message.
 */
package galmelin.ui;

import java.io.EOFException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import galmelin.filebase.ResultHistory;
import galmelin.http.HTTPResponse;
import galmelin.jsd.Formatter;
import galmelin.security.Administrator;
import galmelin.userbase.User;
import galmelin.userbase.UserBase;
import galmelin.userbase.res.PastResult;

// write an HTML page presenting a SETI user's results over the last 7 days
class UserStatsPage extends PageWriter {

    private User user;
    private UserBase users;
    private Administrator admin;

    /**
     * Indexed 0 to 6, one less than Calendar.DAY_OF_WEEK, which runs from Sunday as 1 to Saturday
     * as 7.
     */
    private final String[] day_names = {"Sun", "Mon", "Tue", "Wed", "Thu",
        "Fri", "Sat"};

    UserStatsPage(Administrator admin, boolean can_login, UserBase users,
        User user) {
        super(admin, can_login);
        this.user = user;
        this.users = users;
        this.admin = admin;
    }

    // write an HTML page in response to a GET with path "path"
    public HTTPResponse writePage(String path) throws IOException,
        NotFoundException {
        HTTPResponse r = new HTTPResponse("GET", path, "text/html", 200, "OK");
        r.writeLine("<html><head><title>galmeLin - User Statistics- " +
            user + "</title></head><body>");
        writeHeader(r);
        r.writeLine("<center><h2>7 day statistics for " + user + "</h2>" +
            "</center>");
        r.writeLine("<a href=\"index.html\">back to user info page</a><br>" +
            "<br>");
        r.writeLine("<p><em>Only sent results are counted</em></p><center>");

        Calendar cal = new GregorianCalendar();

        ResultHistory rh;
        try {
            Date now = new Date();  // now
            cal.setTime(now);

            // 604800000 ms is 7 × 24 × 3600 × 1000, exactly seven days before now.
            Date week_ago = new Date(now.getTime() - 604800000L);  // 1 week ago
            long ptr = user.ptrFirstResultThisWeek();

            rh = users.resultHistory(user, false, week_ago, ptr);

        } catch(Exception ex) {
            r.writeLine("<h3>Error reading result history: "+ex+"</h3>");
            r.writeLine("</center></html></body>");
            return r;
        }

        int[] n_per_day = new int[]{0, 0, 0, 0, 0, 0, 0};
        // Read before the loop, because the loop reuses cal for each result's date and would
        // otherwise overwrite today.
        int today = cal.get(Calendar.DAY_OF_WEEK);
        long n_results = 0;
        double total_cpu = 0.0;
        long first_ptr = -1;
        try {
            while(rh.hasMoreHistory()) {
                PastResult res = rh.nextResult();
                // first_ptr starts at -1 so only the first result's pointer is kept.
                if (first_ptr < 0) first_ptr = res.pointer();
                cal.setTime(res.dateCalculated());

                // With today Wednesday (4), a Monday result (2) lands in slot 6 - 2 = 4, while a
                // Friday result (6), later in the week, must be last week's and lands in slot 6 -
                // 4 - 1 = 1; slot 0 is last Thursday.
                int resultday = cal.get(Calendar.DAY_OF_WEEK);

                // slot 6 is today, earlier slots are the days before
                if (today >= resultday)
                    n_per_day[6 - (today - resultday)] ++;
                else
                    n_per_day[resultday - today - 1] ++;
                total_cpu += res.cpuTime();
                ++ n_results;
            }
        } catch(EOFException ex) {
            // this is expected.
        } catch(Exception ex) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            r.writeLine("<h3>Error reading result history:</h3></center>");
            r.writeLine("<pre>"+sw.toString()+"</pre>");
            r.writeLine("</html></body>");
            return r;
        }

        // remember where this week's results start
        if (first_ptr >= 0) user.setPtrFirstResultThisWeek(first_ptr);

        // Returning here also guarantees max is at least 1 below, so the bar-height division never
        // divides by zero.
        if (n_results <= 0) {
            r.writeLine("<h3>No results received in the last 7 days</h3>");
            r.writeLine("</html></body>");
            return r;
        }

        r.writeLine("<h3>Average CPU time per work unit : " +
            Formatter.cpuTime(total_cpu / n_results) + "</h3>");
        // Truncates to two decimals: 10 results give 1000 / 7 = 142, shown as 1.42.
        r.writeLine("<h3>Average results per day : " +
            (n_results * 100 / 7) / 100.0 + "</h3>");
        r.writeLine("<table border=1><td>" +
            "<table border=0 cellpadding=0 cellspacing=0>");
        r.writeLine("<caption align=top><h4>Total results " +
            "received over last 7 days</h4></caption>");
        int max = 0;
        for (int i = 0; i < 7; i ++) {
            if (n_per_day[i] > max) max = n_per_day[i];
        }

        for (int i = 0; i < 7; i ++) {
            // Scales bars so the busiest day is 200 pixels tall; with max 8, a day with 3 gets 600
            // / 8 = 75, and a day with 0 gets an empty cell.
            int size = (n_per_day[i] * 200) / max;
            if (size > 0) {
                r.writeLine("<td align=center width=50 valign=bottom>" +
                    "<table bgcolor=skyblue" +
                    " width=40 height=" + size + ">");
            } else {
                r.writeLine("<td width=50><table>");
            }
            r.writeLine("<tr><td></td></tr></table></td>");
        }
        r.writeLine("</tr><tr><td colspan=7><hr></td></tr><tr>");

        for (int i = 0; i < 7; i ++) {
            r.writeLine("<td align=center>" + n_per_day[i] + "</td>");
        }
        r.writeLine("</tr><tr>");
        for (int i = 0; i < 7; i ++) {
            // Labels rotate with today: for Wednesday (4), slot 0 gets index 4, Thu, and slot 6
            // gets (6 + 4) % 7 = 3, Wed.
            r.writeLine("<td align=center>"+
                day_names[(i + today + 7) % 7] + "</td>");
        }
        r.writeLine("</tr><table></td><table>");

        r.writeLine("</center></html></body>");
        return r;
    }
}
