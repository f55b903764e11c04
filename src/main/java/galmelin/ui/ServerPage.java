/*
 * Builds the Berkeley connection status page from a JobManager and a JobQueue. writePage works out
 * the minutes since the last connect attempt and picks a message from jobman.status(). It then
 * shows the next or active connect window if there is one, and finally tables the accounts needing
 * attention, with the active job first and the queue summary after it. writeLastAttempt turns the
 * minute count into text for the three sleeping states. The kept Administrator decides whether
 * kick links appear.
 */
package galmelin.ui;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;

import galmelin.http.HTTPResponse;
import galmelin.jobs.BerkeleyJob;
import galmelin.jobs.ConnectWindow;
import galmelin.jobs.JobManager;
import galmelin.jobs.JobQueue;
import galmelin.security.Administrator;

class ServerPage extends PageWriter
{
    /**
     * jobman supplies status, last attempt time, active window and active job; jobq supplies the
     * waiting jobs listed after the active one.
     */
    private JobManager jobman;
    private JobQueue jobq;
    private Administrator admin;

    ServerPage(Administrator admin, boolean can_login, JobManager jobman, JobQueue jobq)
    {
        super(admin, can_login);
        this.admin = admin; // needed in PageWriter too but there's no
        // access method
        this.jobman = jobman;
        this.jobq = jobq;
    }

    /**
     * ago is in whole minutes. Below 60 it prints minutes, so 45 gives "45 minutes". Otherwise it
     * splits into hours and minutes: 120 gives "2 hrs" and 135 gives "2 hrs 15 mins". success only
     * chooses between "connected" and "attempted" wording.
     */
    private void writeLastAttempt(HTTPResponse reply, long ago, boolean success)
        throws IOException
    {
        // may be -1 which means it hasn't attempted
        if(ago >= 0)
        {
            String txt_time;
            if(ago < 60)
                txt_time = ago+" minutes";
            else
            {
                // Exact hours omit the minutes part instead of printing "0 mins".
                if((ago % 60) == 0)
                    txt_time = (ago/60)+" hrs";
                else
                    txt_time = (ago/60)+" hrs "+(ago%60)+" mins";
            }
            if(success)
                reply.writeLine("<p>galmeLin last connected to Berkeley "+txt_time+" ago.</p>");
            else
                reply.writeLine("<p>galmeLin last attempted to connect "+txt_time+" ago.</p>");
        }
        else
            reply.writeLine("<p>galmeLin has not attempted to connect to Berkeley yet.</p>");
    }

    public HTTPResponse writePage(String doc_name) throws IOException
    {
        HTTPResponse reply = new HTTPResponse("GET", doc_name, "text/html", 200, "OK");
        reply.writeLine("<html><head><title>galmeLin - Berkeley Server Connection Status</title></head><body>");
        writeHeader(reply);
        // A null date leaves lst_connect_time at -1, which the steps below treat as "never
        // attempted".
        Date lst_connect = jobman.lastConnectAttempt(); // may be null.. could be cleaner
        long lst_connect_time = -1;
        if(lst_connect != null)
            lst_connect_time = lst_connect.getTime();

        Date now = new Date();
        long now_time = now.getTime();
        // the times here are measured in minutes
        long times_since_connect = -1;
        // Milliseconds are divided by 60000 with integer division, so the value truncates: 90
        // seconds elapsed gives 1 minute and 59 seconds gives 0. Without an attempt the value
        // stays -1, which writeLastAttempt reports as no attempt yet.
        if(lst_connect_time >= 0)
            times_since_connect = (now_time-lst_connect_time)/(1000*60);

        reply.writeLine("<center>");
        // A status matching none of the five cases writes nothing between the opening center tag
        // and the window line.
        int status = jobman.status();
        switch(status)
        {
            // This state prints the absolute date of the last connect instead of an elapsed time.
            case JobManager.STAT_NOTHING:
                reply.writeLine("<h4>Not connected to Berkeley - there is nothing to do.</h4>");
                if(lst_connect == null)
                    reply.writeLine("<p>galmeLin has not attempted to connect to Berkeley yet.</p>");
                else
                    reply.writeLine("<p>galmeLin last connected at "+lst_connect+".</p>");
                break;

            case JobManager.STAT_SLEEPING:
                reply.writeLine("<h4>Last connect attempt to Berkeley failed.");
                reply.writeLine("galmeLin will try again shortly.");
                if(admin.canKick())
                    reply.writeLine("<a href=\"/kick.html\">Kick galmeLin</a> to try now");
                reply.writeLine("</h4>");
                writeLastAttempt(reply, times_since_connect, false);
                break;

            case JobManager.STAT_BUSY:
                reply.writeLine("<h4>galmeLin is currently busy talking to Berkeley</h4>");
                reply.writeLine("<p>galmeLin has been connected for "+times_since_connect+" minutes.</p>");
                break;

            case JobManager.STAT_SLEEPINGWIN:
                // have just performed some interaction with server
                reply.writeLine("<h4>galmeLin is waiting for the next connect window.");
                if(admin.canKick())
                    reply.writeLine("<a href=\"/kick.html\">Kick galmeLin</a> to connect now");
                reply.writeLine("</h4>");
                // After a completed exchange the elapsed time is reported as a successful
                // connection; both failure states pass false instead.
                writeLastAttempt(reply, times_since_connect, true);
                break;

            case JobManager.STAT_SLEEPINGWINFAIL:
                // the last attempt failed and we have to wait for the next window
                reply.writeLine("<h4>galmeLin is waiting for the next connect window.. the last attempt to connect failed.");
                if(admin.canKick())
                    reply.writeLine("<a href=\"/kick.html\">Kick galmeLin</a> to try again now");
                reply.writeLine("</h4>");
                writeLastAttempt(reply, times_since_connect, false);
                break;
        }

        ConnectWindow wi = jobman.activeWindow(); // may be null
        if(wi != null)
            reply.writeLine("<p>The next or active connect window is "+wi+"</p>");

        // list all the people the system will try to connect for
        BerkeleyJob active_job = jobman.activeJob();
        // active_job is read once before the loop, so a job that becomes active while the page is
        // written is not added.
        Enumeration summary = jobq.summarise();
        if(summary.hasMoreElements() || active_job != null)
        {
            // only create the table if there is something to put in it
            reply.writeLine("<table border=1 cellspacing=0 width=80% bgcolor="+COL_HIGH+">");
            reply.writeLine("<caption>The following user accounts require attention</caption>");
            reply.writeLine("<tr bgcolor="+COL_BG+"><th>Account<th>First Job(s)<th>Status");
            // The loop emits the active job first, then clears active_job so it is shown only
            // once. After that it drains the summary enumeration until both sources are exhausted.
            while(summary.hasMoreElements() || active_job != null)
            {
                BerkeleyJob job;
                if(active_job != null)
                {
                    job = active_job;
                    active_job = null; // no longer need to know
                }
                else
                    job = (BerkeleyJob)summary.nextElement();
                // Each row shows the job's user, its describe text and its status string in the
                // three columns.
                reply.writeLine("<tr align=center><td>"+job.getUser()+"</td>");
                reply.writeLine("<td>"+job.describe()+"</td>");
                reply.writeLine("<td>"+job.status()+"</td>");
                reply.writeLine("</tr>");
            }
            reply.writeLine("</table>");
        }
        reply.writeLine("</center></html></body>");
        return(reply);
    }
}
