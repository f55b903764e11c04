/*
 * Shows a form for choosing the date range of a user's result history. The form is pre-filled with
 * the last seven days and submitted to view.html, which UserInfoPage passes to UserHistoryPage.
 */
package galmelin.ui;

import java.io.IOException;
import java.util.Date;

import galmelin.http.HTTPResponse;
import galmelin.jsd.Formatter;
import galmelin.security.Administrator;
import galmelin.userbase.User;

class UserHistorySelectPage extends PageWriter {

    private User user;
    private Administrator admin;

    UserHistorySelectPage(Administrator admin_, boolean tryagain, User user_) {
	super(admin_, tryagain);
	user = user_;
	admin = admin_;
    }

    public HTTPResponse writePage(String doc) throws IOException, NotFoundException {
	HTTPResponse out = new HTTPResponse("GET", doc, "text/html", 200, "OK");
	out.writeLine("<html><head><title>galmeLin - Result History - "+user+"</title></head><body>");
	writeHeader(out);

	out.writeLine("<center><h2>Select Result History for "+user+"</h2></center>");
	out.writeLine("<a href=\"../index.html\">back to user info page</a><br><br><center>");

	// The relative action resolves to /users/<id>/history/view.html; the input names from and to
	// are the parameters UserHistoryPage reads.
	out.writeLine("<form action=\"view.html\">");

	Date today = new Date();
	// 604800 seconds is seven days; multiplying by 1000 gives milliseconds to match getTime.
	Date week = new Date(today.getTime()-(604800L*1000L));

	out.writeLine("<p>View history from ");

	out.writeLine("<input name=\"from\" value=\""+Formatter.inputDate(week)+"\">");
	out.writeLine(" to ");
	out.writeLine("<input name=\"to\" value=\""+Formatter.inputDate(today)+"\">");
	out.writeLine("</p>");

	out.writeLine("<input type=\"submit\" value=\"Search\">");

	out.writeLine("</form>");

	out.writeLine("</center></html></body>");
	return out;
    }
}
