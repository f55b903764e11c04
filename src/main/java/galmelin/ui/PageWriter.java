package galmelin.ui;

import java.io.IOException;
import java.util.Date;

import galmelin.http.HTTPResponse;
import galmelin.security.Administrator;

// used by derived classes which write the default pages of galmeLin's UI
abstract class PageWriter
{
    private Administrator admin;
    protected boolean can_login = false;

    protected String post_data;

    // background colour for most data
    protected final static String COL_BG = "lightsteelblue";

    // background colour for highlighting data
    protected final static String COL_HIGH = "skyblue";

    PageWriter(Administrator admin, boolean can_login)
    {
        this.admin = admin;
        this.can_login = can_login;
    }

    PageWriter(PageWriter src, Administrator admin)
    {
        this(admin, src.can_login);
        post_data = src.post_data;
    }

    void writeHeader(HTTPResponse reply) throws IOException
    {
        Date now = new Date();
        reply.writeLine("<center><h1>jSetiDoor</h1>");
        reply.writeLine("<p>This page was generated at "+now+".. You are logged in as "+admin+"</p>");
        reply.writeLine("<a href=\"/index.html\">Welcome</a> &#124;");
        reply.writeLine("<a href=\"/users/index.html\">Active Users</a> &#124;");
        reply.writeLine("<a href=\"/server.html\">Connection status</a>");
        if(admin.canReadConfig())
            reply.writeLine("&#124; <a href=\"/config.html\">Configuration</a>");
        if(admin.canKick())
            reply.writeLine("&#124;<a href=\"/kick.html\">Kick</a>");
        if(can_login)
            reply.writeLine("&#124;<a href=\"/login.html\">Login</a>");
        reply.writeLine("</center>");
        reply.writeLine("<hr>");
    }

    abstract HTTPResponse writePage(String doc_name) throws IOException, NotFoundException;

    private String substitute_codes(String data)
    {
        // data is one value, such as MORE+STUFF from
        // c_name=STUFF&password=MORE+STUFF&user_name=XXXX (as in Mozilla anyway)
        // want to replace the weird codes with the corresponding
        // character they're supposed to be:
        // 5E is replaced with ^
        // 5b is replaced with [
        // .. and so on

        char replacement = '\0';
        int offset;
        int from = 0;
        // a browser sends a space as +, and a + itself as %2B
        data = data.replace('+', ' ');
        while((offset = data.indexOf('%', from)) >= 0)
        {
            String hex_string = data.substring(offset+1, offset+3);
            int val = Integer.parseInt(hex_string, 16);
            replacement = (char)val;
            data = data.substring(0,offset)+replacement+data.substring(offset+3);
            // don't decode the character just inserted again
            from = offset+1;
        }
        // when done.. present it
        return(data);
    }

    // scans an HTTP request to determine if there is some post data
    // returns the filename of the document
    String scanPost(String doc_name)
    {
        int query = doc_name.indexOf('?');
        if(query < 1)
            return(doc_name);
        // extract any parameters that came through with the doc anyway
        // each value is decoded once it is split off (readPostParam), so an encoded & or = stays in
        // its value
        post_data = doc_name.substring(query+1);
        doc_name = doc_name.substring(0, query); // now it's just the file
        return(doc_name);
    }

    String readPostParam(String name) throws IOException
    {
        // Supplied with the name, reads and parses data from the post stream.
        // data is expected to look like name=value&name=value
        String remain = post_data;
        while(remain != null && remain.length() > 0)
        {
            String nxt;
            int delim = remain.indexOf('&');
            if(delim > 0)
                nxt = remain.substring(0, delim);
            else
                nxt = remain;

            if(nxt.startsWith(name))
            {
                // this is required parameter
                delim = nxt.indexOf('=');
                nxt = nxt.substring(delim+1);
                return(substitute_codes(nxt));
            }

            if(delim > 0)
                remain = remain.substring(delim+1);
            else
                remain = null;
        }
        throw(new IOException("missing parameter: "+name));
    }
}
