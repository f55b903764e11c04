/*
 * Front page of the web interface, listing links to actions. It builds its own welcome block
 * instead of calling writeHeader. Links to kick, configuration and quit appear only when the
 * Administrator grants the matching permission, and the login link appears only when login is
 * allowed. The server-status and user list links are always shown.
 */
package galmelin.ui;

import java.io.IOException;

import galmelin.http.HTTPResponse;
import galmelin.jsd.Config;
import galmelin.security.Administrator;

// the default web-page.. it presents a choice of actions to the user
class IndexPage extends PageWriter
{
    /**
     * Own copies of the constructor arguments; admin is needed here because PageWriter keeps its
     * admin private.
     */
    private boolean canlogin;
    private Administrator admin;

    IndexPage(Administrator admin, boolean can_login)
    {
        super(admin, can_login);
        this.admin = admin;
        this.canlogin = can_login;
    }

    public HTTPResponse writePage(String doc_name) throws IOException
    {
        HTTPResponse reply = new HTTPResponse("GET", doc_name, "text/html", 200, "OK");
        reply.writeLine("<html><head><title>galmeLin - Index</title></head><body><center>");
        reply.writeLine("<h1>Welcome to galmeLin</h1>");
        reply.writeLine("<h3>version "+Config.version_string+"</h3>");
        // The Administrator's string form is shown as the logged-in identity.
        reply.writeLine("<p>You are logged in as "+admin+"</p>");
        reply.writeLine("<table><tr><td><ul><h2>You can:</h2>");
        reply.writeLine("<li><a href=\"/users/index.html\">View active users</a></li>");
        reply.writeLine("<li><a href=\"/server.html\">View Berkeley server connection status</a></li>");
        
        if(admin.canKick())
            reply.writeLine("<li><a href=\"/kick.html\">Kick galmeLin</a></li>");

        if(admin.canReadConfig())
            reply.writeLine("<li><a href=\"/config.html\">View current configuration</a></li>");

        // The quit link's onClick returns the result of confirm, so choosing Cancel returns false
        // and the browser does not follow the link to /exit.html.
        if(admin.canQuit())
        {
            reply.writeLine("<li><a href=\"/exit.html\"");
            reply.writeLine("onClick=\"javascript:return(confirm('Are you sure you want to ask galmeLin to exit?'))\"");
            reply.writeLine(">Ask galmeLin to quit</a></li>");
        }

        if(canlogin)
            reply.writeLine("<li><a href=\"/login.html\">Login to galmeLin</a></li>");

        reply.writeLine("</ul>");

        reply.writeLine("</td></tr></table>"); 
        reply.writeLine("</center></html></body>");
        return(reply);
    }
}
