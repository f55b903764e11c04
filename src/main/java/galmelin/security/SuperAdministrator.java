package galmelin.security;

import java.net.InetAddress;

import galmelin.http.HTTPIncomingRequest;
import galmelin.userbase.User;

/**
* 'Super administrator'. Has every administrative right.
*/
public class SuperAdministrator extends Administrator {
	private AdminSpec spec;

	// Global admin.
	SuperAdministrator() {
		spec = null;
	}

	SuperAdministrator( AdminSpec spec ) {
		this.spec = spec;
	}

	public boolean hasAddress( InetAddress host ) {
		if( spec != null && !spec.hasAddress( host ) ) return false;
		return true;
	}

	public boolean authoriseHeader( HTTPIncomingRequest request ) {
		if( spec != null && !spec.authoriseHeader( request ) ) return false;
		return true;
	}

	public boolean canAdmin( User user ) { return true; }	
	public boolean canReadConfig()			{ return true; }
	public boolean canKick()				{ return true; }
	public boolean canQuit()				{ return true; }
	public boolean canEditUsers()			{ return true; }
	public boolean canViewEmailAddr()		{ return true; }
	
	boolean requiresLogin()					{ return spec == null || spec.requiresLogin(); }

	/** Test whether this administrator overrules a given second administrator.
		Overrules another administrator only if it does not require login. */
	boolean overrules( Administrator admin ) {
		if( admin instanceof Administrator ) {
			if( requiresLogin() ) return false;
		}
		return true;
	}

	public String toString() { return "SuperAdmin"; }
}
