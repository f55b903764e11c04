package galmelin.security;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Vector;

import galmelin.http.HTTPIncomingRequest;
import galmelin.jobs.JobQueue;
import galmelin.jobs.UserInfoRequest;
import galmelin.jsd.ActivityLog;
import galmelin.userbase.User;
import galmelin.userbase.UserBase;

/**
* Object for maintaining lists of who is allowed to use the door
* and who may administer it.
* <P>
* This includes support for specific usernames, IPs and subnets
* to be allowed or banned.
* <P>
* By default, the object is WIDE OPEN - anybody can log on from
* anywhere. Ban entries apply in open mode, permit entries in
* closed mode.
*/
public class SecurityManager {
	private boolean permit_any_user;
	private boolean permit_any_machine;

	/** Users who have explicitly been allowed to use the door */
	private Vector allowed_users;
	
	/** Machines which have explicitly been allowed */
	private Vector allowed_ips;
	
	/** Subnets which have explicitly been allowed */
	private Vector allowed_nets;

	private Vector banned_users;
	private Vector banned_ips;
	private Vector banned_nets;

	private AdminList admins;
	
	private UserBase users;
	private JobQueue jobs;

	public SecurityManager( UserBase users, JobQueue jobs ) {
		// Initially permits anybody from anywhere
		permit_any_user = true;
		permit_any_machine = true;

		// Empty lists for accepted or rejected usernames
		allowed_users = new Vector();
		allowed_ips = new Vector();
		allowed_nets = new Vector();
		banned_users = new Vector();
		banned_ips = new Vector();
		banned_nets = new Vector();

		// Empty list of administrators
		admins = new AdminList();

		this.users = users;
		this.jobs = jobs;
	}

	// Returns true if there exists a user on the passed vector corresponding
	// to the supplied ID
	//
	private boolean listContains( Vector listv, long id ) {
		for( Enumeration e=listv.elements(); e.hasMoreElements(); ) {
			User cur_user = (User)e.nextElement();
			if( cur_user.dataID() == id ) return true;
		}
		return false;
	}

	/** Returns true if the passed user may enter. Users without a valid
	* database ID are never allowed. */
	public boolean allowUser( User user ) {
		if( user == null ) {
			return false;
		} else if( user.dataID() <= 0 ) {
			return false;

		// In wide-open mode - allow anybody that is not banned
		} else if( !permit_any_user )
		{
			return listContains( allowed_users, user.dataID() );
		} else if( listContains( banned_users, user.dataID() ) ) {
			return false;
		}
		return true;
	}

	/** 
	* Returns true if the passed ID may be allowed system access, according to the
	* lists above.
	*/
	public boolean allowUser( long id ) {
		if( !permit_any_user ) {
			return listContains( allowed_users, id );
		} else if( listContains( banned_users, id ) ) {
			return false;
		}
		return true;
	}


	// return true if a given net list contains the given IP
	//
	private boolean netsContain( Vector netv, InetAddress ip ) {
		for( Enumeration e=netv.elements(); e.hasMoreElements(); ) {
			Subnet cur_net = (Subnet)e.nextElement();
			if( cur_net.hasAddress( ip ) ) return true;
		}
		return false;
	}

	/** Test whether a request should be allowed from the passed machine */
	public boolean allowIP( InetAddress ip ) {
		if( allowed_ips.contains( ip ) ) {
			return true;
		} else if( netsContain( allowed_nets, ip ) ) {
			if( banned_ips.contains( ip ) ) {
				return false;
			}
			return true;
		} else if( netsContain( banned_nets, ip ) ) {
			return false;
		} else if( banned_ips.contains( ip ) ) {
			return false;
		}
		return permit_any_machine;
	}

	// Handle the calling of permit and ban with a username. Unknown users
	// are created and an info request is queued for them.
	private void banpermit( String username, boolean is_allow ) {
		User user = users.lookup( username );
		if( user == null ) {
			user = new User( username );
			UserInfoRequest info_request = new UserInfoRequest( user );
			info_request.registerWith( users );
			try {
				jobs.enqueueOnce( info_request );
			} catch( Exception e ) {
				// Swallow, and don't respond at all. Service not up.
			}
		}

		if( is_allow ) {
			// Add to allowed_users, remove from banned users
			allowed_users.addElement( user );
			while( banned_users.removeElement( user ) );
		} else {
			// Add to banned users, remove from allowed_users
			while( allowed_users.removeElement( user ) );
			banned_users.addElement( user );
		}
	}

	/** permit connections from the supplied user */
	public void permitUser( String username ) {
		banpermit( username, true );
	}

	/** permit connections from the supplied machine */
	public void permitIP( String host ) {
		try {
			InetAddress ip = InetAddress.getByName( host );
			allowed_ips.addElement( ip );
			while( banned_ips.removeElement( ip ) );
		} catch( Exception e ) {
			ActivityLog.logException( "resolving address for 'permitIP': ", e );
		}
	}

	/** ban connections from the supplied user */
	public void banUser( String username ) {
		banpermit( username, false );
	}

	/** ban connections from the supplied machine */
	public void banIP( String host ) {
		try {
			InetAddress ip = InetAddress.getByName( host );
			while( allowed_ips.removeElement( ip ) );
			banned_ips.addElement( ip );
		} catch( Exception e ) {
			ActivityLog.logException( "resolving address for 'banIP'", e );
		}
	}

	/** ban connections from the supplied subnet (in IP form) */
	public void banSubnet( String ipstr, String maskstr ) {
		try {
			InetAddress subnet = InetAddress.getByName( ipstr );
			InetAddress mask = InetAddress.getByName( maskstr );
	
			Subnet net = new Subnet( subnet, mask );
				while( allowed_nets.removeElement( net ) );
				banned_nets.addElement( net );
		} catch( Exception e ) {
			ActivityLog.logException( "resolving address for 'banSubnet'", e );
		}
	}

	/** permit connections from the supplied subnet (in IP form) */
	public void permitSubnet( String ipstr, String maskstr ) {
		try {
			InetAddress subnet = InetAddress.getByName( ipstr );
			InetAddress mask = InetAddress.getByName( maskstr );
	
			Subnet net = new Subnet( subnet, mask );
			allowed_nets.addElement( net );
			while( banned_nets.removeElement( net ) );
		} catch( Exception e ) {
			ActivityLog.logException( "resolving address for 'allowSubnet'", e );
		}
	}

	/** Allow connections from any user that is not banned. */
	public void permitAnyUser() {
		permit_any_user = true;
	}

	/** Allow connections from any remote machine */
	public void permitAnyMachine() {
		permit_any_machine = true;
	}

	/** disallow connections from any user or machine, allowing only those that are
		explicitly set to be allowed with the permit functions. */
	public void setModeClosed() {
		permit_any_machine = false;
		permit_any_user = false;
	}

	/** allow connections from any user and machine that are not
		explicitly banned */
	public void setModeOpen() {
		permit_any_machine = true;
		permit_any_user = true;
	}

	/**
	* Add a global 'super' administrator, valid over any machine.
	*/
	public void addSuperGlobalAdministrator() {
		admins.add( new SuperAdministrator() );
	}

	/**
	* Add the supplied super administrator by specifying all relevant details
	*/
	public void addSuperAdministrator( AdminSpec spec ) {
		admins.add( new SuperAdministrator( spec ) );
	}

	/*
	* Add the supplied user administrator by specifying all relevant details
	*/
	public void addUserAdministrator( String group_name, AdminSpec spec ) {
		admins.add( new UserAdministrator( spec, group_name ) );
	}
	
	public Administrator lookupAdmin( InetAddress host, HTTPIncomingRequest request ) {
		return admins.findBest( host, request );
	}
}
