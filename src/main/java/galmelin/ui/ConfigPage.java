/*
 * Builds an HTML page that shows the current settings, read directly from static fields of Config.
 * writePage writes the shared header first, then a two-column parameter table, then a VLAR routing
 * section, then the list of connection windows. Every row goes through the String form of
 * writeTableLine. The int and double overloads only convert their value with String.valueOf, so
 * all rows share the same markup. writeTableSection adds a full-width heading row that splits the
 * table into groups.
 */
package galmelin.ui;

import java.io.IOException;
import java.util.Enumeration;

import galmelin.http.HTTPResponse;
import galmelin.jsd.Config;
import galmelin.security.Administrator;

class ConfigPage extends PageWriter
{
    ConfigPage(Administrator admin, boolean allow_login)
    {
        super(admin, allow_login);
    }

    /**
     * Converts with String.valueOf, so a port of 8080 renders as the text "8080" in the value
     * cell.
     */
    private void writeTableLine(HTTPResponse reply, String description, int val)
        throws IOException
    {
        writeTableLine(reply, description, String.valueOf(val));
    }

    /**
     * String.valueOf on a double always shows a decimal point: a weight of 2 renders as "2.0" and
     * 0.5 renders as "0.5".
     */
    private void writeTableLine(HTTPResponse reply, String description, double val)
        throws IOException
    {
        writeTableLine(reply, description, String.valueOf(val));
    }

    /**
     * The description and value are placed into the HTML exactly as given. This lets callers pass
     * markup, such as the <br>-joined list of systems further down.
     */
    private void writeTableLine(HTTPResponse reply, String description, String val)
        throws IOException
    {
        reply.writeLine("<tr align=center><td>"+description+"</td><td bgcolor="+COL_HIGH+">"+val+"</td></tr>");
    }

    /**
     * colspan=2 makes the heading span both the Parameter and Value columns.
     */
    private void writeTableSection(HTTPResponse reply, String title)
        throws IOException
    {
        reply.writeLine("<tr align=center bgcolor="+COL_HIGH+"><td colspan=2><b>"+title+"</b></td></tr>");
    }

    public HTTPResponse writePage(String doc_name) throws IOException
    {
        HTTPResponse reply = new HTTPResponse("GET", doc_name, "text/html", 200, "OK");
        reply.writeLine("<html><head><title>galmeLin - Configuration</title></head><body>");
        writeHeader(reply);
        reply.writeLine("<center><h2>Current configuration</h2>");
        reply.writeLine("<table border=1 cellspacing=0 bgcolor="+COL_BG+">");
        reply.writeLine("<tr><th>Parameter<th>Value</tr>");
        writeTableLine(reply, "Version", Config.version_string);
        writeTableLine(reply, "Data directory", Config.data_path);
        // A null log file name is shown as "none" rather than concatenating a null.
        writeTableLine(reply, "Activity log file", (Config.aclog_file == null ? "none" : Config.aclog_file));
        writeTableLine(reply, "Backup results?", (Config.backup_results ? "Yes" : "No"));
        writeTableLine(reply, "Run with window-banner?", (Config.show_banner ? "Yes" : "No"));
        writeTableLine(reply, "Poll console?", (Config.poll_stdin ? "Yes" : "No"));
        writeTableLine(reply, "Force output to stdout?", (Config.force_stdout ? "Yes" : "No"));
        writeTableSection(reply, "Berkeley Host Details");
        writeTableLine(reply, "Berkeley host name", Config.name_data_host);
        writeTableLine(reply, "Use proxy?", (Config.use_proxy ? "Yes" : "No"));
        // With a proxy, the proxy port and host get their own section. Without one, only the
        // direct Berkeley port is listed, so exactly one of the two port settings appears.
        if(Config.use_proxy)
        {
            writeTableSection(reply, "Berkeley Proxy Details");
            writeTableLine(reply, "Proxy Port", Config.port_proxy);
            writeTableLine(reply, "Proxy host", Config.name_proxy);
        }
        else
            writeTableLine(reply, "Berkeley port", Config.port_data_host);
        writeTableSection(reply, "galmeLin Host Details");
        writeTableLine(reply, "Port", Config.port_data_local);
        writeTableSection(reply, "HTTP User Interface Details");
        writeTableLine(reply, "Interface Enabled?", (Config.enable_ui ? "Yes" : "No"));
        reply.writeLine("</table>");
        // display some details about vlar
        if(!Config.vlarr_enabled)
            reply.writeLine("<h3>VLAR routing not enabled</h3>");
        else
        {
            reply.writeLine("<h3>VLAR routing is enabled</h3>");
            reply.writeLine("<table border=1 cellspacing=0 bgcolor="+COL_BG+">");
            reply.writeLine("<tr><th>Parameter<th>Value</tr>");
            writeTableLine(reply, "VLARR_Threshold", Config.vlarr_threshold);
            writeTableLine(reply, "VLARR_Weight", Config.vlarr_weight);
            // suit_sys starts empty so the length check inside the loop knows when a separator is
            // needed. For example, systems A, B and C render as "A<br>B<br>C". An empty list shows
            // "&lt;none&gt;" so the angle brackets display literally.
            String suit_sys = "";
            if(!Config.vlarr_suitablesystems.isEmpty())
            {
                // uses line-breaks to separate the systems
                Enumeration types = Config.vlarr_suitablesystems.elements();
                while(types.hasMoreElements())
                {
                    if(suit_sys.length() != 0)
                        suit_sys = suit_sys+"<br>";
                    suit_sys = suit_sys+types.nextElement();
                }
            }
            else
                suit_sys = "&lt;none&gt;";
            writeTableLine(reply, "VLARR_SuitableSystem(s)", suit_sys);
        }
        reply.writeLine("</table>");
        // Each window is written as one row using its string form. With no windows, the page
        // states that connecting is allowed at any time.
        if(!Config.connect_windows.isEmpty())
        {
            reply.writeLine("<h3>The following connection windows exist</h3>");
            reply.writeLine("<table border=1 cellspacing=0 bgcolor="+COL_HIGH+">");
            Enumeration wins = Config.connect_windows.elements();
            while(wins.hasMoreElements())
                reply.writeLine("<tr><td>"+wins.nextElement()+"</tr>");
            reply.writeLine("</table>");
        }
        else
            reply.writeLine("<h3>No connection windows have been specified - galmeLin can connect anytime</h3>");
        reply.writeLine("</center></html></body>");
        return(reply);
    }
}
