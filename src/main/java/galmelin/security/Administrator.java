package galmelin.security;

import java.net.InetAddress;

import galmelin.http.HTTPIncomingRequest;
import galmelin.userbase.User;

/**
* Abstract class of an administrator. Contains only minimal functionality.
* Subclasses of this would be written (as is done in SuperAdministrator)
*  to provide a specialised type of administrator.
* <P>
* Core class functionality:
*   - Boolean test of the machine running this specialised admin type.
*   - Authorisation of the user operating this specialised admin type.
*   - Boolean tests for the rights granted to this admin type.
*/

public abstract class Administrator {

	// returns true if this administrator is valid over the supplied host
	//
	abstract boolean hasAddress( InetAddress host );

	// Make sure the header contains valid authorisation
	//
	public abstract boolean authoriseHeader( HTTPIncomingRequest request );

	// Whether this administrator has rights to administrate the
	// given user
	//
	public boolean canAdmin( User user )		{ return false; }

	public boolean canReadConfig()				{ return false; }

	// Whether this administrator may 'kick' (shutdown services for)
	// a user / IP object
	//
	public boolean canKick()					{ return false; }
	
	// Whether this administrator may quit the GalmeLin
	//
	public boolean canQuit()					{ return false; }

	// Whether this administrator may add / delete / amend users
	//
	public boolean canEditUsers()				{ return false; }

	// Whether this user may view the list of hidden email addresses in the
	// users DB.
	//
	public boolean canViewEmailAddr()			{ return false; }

	/** returns true if the user must log on for this admin object */
	boolean requiresLogin()						{ return false; }

	/** Test whether this administrator overrules a given second administrator.
		Overruling administrators are placed ahead of it in the admin list. */
	abstract boolean overrules( Administrator admin );
}
