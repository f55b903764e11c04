package galmelin.security;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Vector;

import galmelin.http.HTTPIncomingRequest;

// List of administrators, ordered by precedence
//
// List is encoded in a Vector object, but client is not permitted to access it
//
class AdminList {
	private Vector admins;

	AdminList() {
		admins = new Vector();
	}

	// Add an administrator to the list, placing it before the first
	// administrator that it overrules
	//
	synchronized void add( Administrator new_admin ) {
		// Go through list of admins, comparing to new admin in terms of privilege
		for( int c=0; c<admins.size(); c++ ) {
			if( new_admin.overrules( (Administrator)admins.elementAt( c ) ) ) {
				admins.insertElementAt( new_admin, c );
				return;
			}
		}
		admins.addElement( new_admin );
	}

	// find the most suitable administrator in the list for the supplied
	// host and incoming request. If no administrator exists for this host,
	// return a guest admin object
	//
	synchronized Administrator findBest( InetAddress host, HTTPIncomingRequest request ) {
		Administrator fail_admin = null;
		for( Enumeration e=admins.elements(); e.hasMoreElements(); ) {
			Administrator cur_admin = (Administrator)e.nextElement();
			if( cur_admin.hasAddress( host ) ) {
				// Check for logon if user has asked to log on
				if( request.hasLoggedIn() ) {
					if( cur_admin.authoriseHeader( request ) ) {
						return cur_admin;
					} else {
						if( fail_admin == null ) fail_admin = cur_admin;
					}
				} else {
					return cur_admin;
				}
			}
		}
		if( fail_admin != null ) return fail_admin;
			else return new Guest();
	}
}
