package galmelin.security;

import java.net.InetAddress;

/*package*/ class Subnet {
	protected InetAddress subnet;
	protected InetAddress mask;

	Subnet( InetAddress subnet, InetAddress mask ) {
		this.subnet = subnet;
		this.mask = mask;
	}

	// return true if the given address lives on this subnet
	//
	boolean hasAddress( InetAddress ip ) {
		try {
			byte mask[] = this.mask.getAddress();
			byte subnet[] = this.subnet.getAddress();
			byte ip_bytes[] = ip.getAddress();
			for( int c=0; c<4; c++ ) {
				if( (ip_bytes[c] & mask[c]) != subnet[c] ) {
					return false;
				}
			}
		} catch( Exception e ) {
			return false;
		}
		return true;
	}

	/** returns true iff the supplied object is a subnet object representing the
		same subnet */
	public boolean equals( Object obj ) {
		if( obj == this ) return true;
		else if( obj instanceof Subnet ) {
			Subnet sub = (Subnet)obj;
			if( !sub.mask.equals( mask ) || !sub.subnet.equals( subnet ) ) return false;
			return true;
		} else {
			return false;
		}
	}
}
