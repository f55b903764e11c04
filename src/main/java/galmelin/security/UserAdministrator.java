package galmelin.security;

import java.net.InetAddress;

import galmelin.http.HTTPIncomingRequest;
import galmelin.userbase.User;

/**
   An administrator bound to a single user's e-mail address.
*/
public class UserAdministrator extends Administrator {
	private String allowed_user;
	private AdminSpec spec;				// may be null

	UserAdministrator(AdminSpec as, String email) {
		allowed_user=email;
		spec=as;
	}

	/** return true iff this admin is allowed to disconnect a user
	    connected from a given address */
	public boolean hasAddress(InetAddress ia) {
		return spec==null || spec.hasAddress(ia);
	}

	/** return true iff this admin is allowed to disconnect <tt>User</tt>.
	    */
	public boolean canAdmin(User user) {
		// Exact, case-sensitive match on the e-mail address this admin was created for.
		return user.dataEmailAddr().equals(allowed_user);
	}

	public boolean authoriseHeader(HTTPIncomingRequest req) {
		return spec==null || spec.authoriseHeader(req);
	}

	boolean requiresLogin() {
		// Login is required unless a spec exists and says otherwise, so a null spec means login is
		// required.
		return !(spec!=null && !spec.requiresLogin());
	}

	/** return true iff instances of this admin should override
	    attempts from previous admin */
	boolean overrules(Administrator admin) {
		// Order matters: a Guest is always overruled and a SuperAdministrator never is. Any other
		// admin is overruled only when this one needs no login.
		if(admin instanceof Guest) return true;
		if(admin instanceof SuperAdministrator) return false;
		if(requiresLogin()) return false;
		return true;
	}

	public String toString() { return allowed_user; }
}
