/*
 * Answers lookup_user_name by reading id and email_addr lines from the body. It finds the user by
 * id when the id is positive and otherwise by e-mail address, then replies with the user's details
 * or with the unknown-account status.
 */
package galmelin.server;

import java.io.EOFException;
import java.io.IOException;

import galmelin.http.HTTPResponse;
import galmelin.http.POSTWriter;
import galmelin.jobs.BerkeleyRejectedException;
import galmelin.jsd.ActivityLog;
import galmelin.parser.ParsedLine;
import galmelin.parser.ParsedString;
import galmelin.parser.Parser;
import galmelin.userbase.User;
import galmelin.userbase.UserBase;

/**
   details for a user.
*/
class OpLookupUserName extends ServerOperation {
	private Parser parser;
	private UserBase users;

	private String eml;
	private galmelin.security.SecurityManager secman;

	OpLookupUserName(galmelin.security.SecurityManager secman, Parser prs, UserBase usr) {
		this.parser=prs;
		this.users=usr;
		this.secman=secman;
	}

	public HTTPResponse run() throws BadOperationException, IOException {
		User u;
		long id=-1;

		try {
			// The loop only ends when parseLine throws EOFException. Other names are ignored, and
			// a repeated name keeps its last value.
			for(ParsedLine l=parser.parseLine();;l=parser.parseLine()) {
				ParsedString tok=l.getName();

				if(tok.equals("id"))
					id=l.getDataLong();
				else if (tok.equals("email_addr"))
					eml=l.getData();
			}
		}
		catch (EOFException e) { }

		if(id>0) {
			u=users.lookup(id);
		} else {
			// With neither a positive id nor an address, the exception leaves processPost, so no
			// reply is written.
			if(eml==null) throw new BadOperationException("no id or email_addr");
			u=users.lookupConnect(eml);
		}
		// A user that is not allowed gets the same status as one that was not found.
		if(u!=null && !secman.allowUser(u)) u=null;

		HTTPResponse res=new HTTPResponse("POST", "", "text/plain", 200, "OK");
		POSTWriter pw=new POSTWriter(res);

		if(u==null) {
			writeHeader(pw, BerkeleyRejectedException.ERR_UNKNOWNACCOUNT);
		} else {
			writeHeader(pw);
			u.writeToPost(pw, true);
		}

		return res;
	}

	void failed(Exception x) {
		ActivityLog.logException("client requesting user details", x);
	}

	public String toString() {
		// eml is set only while run parses the body, so before that only the bare name is
		// returned.
		if(eml==null) return "lookup_user_name";
		return "lookup_user_name; "+eml;
	}
}
