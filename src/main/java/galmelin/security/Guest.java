package galmelin.security;

import java.net.InetAddress;

import galmelin.http.HTTPIncomingRequest;

/**
* Lowest level - non administration - represents someone logged
* in using no password to view some basic pages.
*/

public class Guest extends Administrator {

	// Return true: any machine gets Guest spec
	//
	public boolean hasAddress( InetAddress ip ) {
		return true;
	}

	// Return true: dummy administrator allows basic page - take it
	//
	public boolean authoriseHeader( HTTPIncomingRequest request ) {
		return true;
	}

	/** Return false - the guest never overrules another administrator */
	boolean overrules( Administrator admin )		{ return false; }

	public String toString() { return "Guest"; }
}
