package galmelin.security;

import java.net.InetAddress;

import galmelin.http.HTTPIncomingRequest;

/**
* Specification object passed to Adminstrator constructor. This provides a common
* way for specifying who the administrator is. Specifically:
*   1. The machine or subnetwork from which administration is allowed to take place
*   2. Optionally, a username specified to be permitted from a valid location.
*   3. Optionally, a password specified by that user.
* <P>
* If no username is required, supplying a username and password in the HTTP
* header has no effect.
*/

public class AdminSpec {
	InetAddress single_ip;
	Subnet subnet;

	String username, password;

	/**	Administration from a given IP allowed by any user */
	public AdminSpec( InetAddress ip ) {
		this.single_ip = ip;
	}

	/**	Administration from a subnet allowed by any user */
	public AdminSpec( InetAddress subnet_addr, InetAddress subnet_mask ) {
		this.subnet = new Subnet( subnet_addr, subnet_mask );
	}

	/**	Administration allowed exclusively from a given IP, with specific
		username and password */
	public AdminSpec( InetAddress ip, String username, String password ) {
		this( ip );
		this.username = username;
		this.password = password;
	}

	/**	Administration allowed exclusively from a subnet, with specific
		username and password */
	public AdminSpec( InetAddress subnet_addr, InetAddress subnet_mask, String username, String password ) {
		this( subnet_addr, subnet_mask );
		this.username = username;
		this.password = password;
	}

	/**	Administration allowed only upon entering correct username and password */
	public AdminSpec( String username, String password ) {
		this.username = username;
		this.password = password;
	}
	
	// return true if this administrator operates on a given host
	//
	boolean hasAddress( InetAddress host ) {
		if( single_ip == null && subnet == null ) return true;
			else if( single_ip != null ) {
				return( single_ip.equals( host ) );
			} else {
				return( subnet.hasAddress( host ) );
			}
	}

	/**
	* If administration by a username is required, then authorise
	* using HTTP header username and password. Always return true
	* if no username is required.
	*/
	boolean authoriseHeader( HTTPIncomingRequest request ) {
		if( username == null ) return true;
		String header_username = request.getAuthUserID();
		String header_password = request.getAuthPassword();
		if( header_username == null || header_password == null ) return false;
		if( username.equals( header_username ) && password.equals( header_password ) ) {
			return true;
		} else {
			return false;
		}
	}

	// return true if this object requires the user to submit a username and password
	boolean requiresLogin() {
		return( username != null );
	}
}
