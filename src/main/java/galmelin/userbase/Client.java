package galmelin.userbase;

import java.net.InetAddress;
import java.net.UnknownHostException;

import galmelin.http.SETIRequestHeader;
import galmelin.jsd.Aliases;
import galmelin.jsd.Config;
import galmelin.jsd.Formatter;

/**
 * Client maintains information about a client, including its IP address and
 * whether or not VLAR data should be sent.
 */
public class Client {
    /**
     * Defaults to true, and only the constructor that reads a request header can clear it.
     */
    private InetAddress ipaddress;
    private boolean vlar_suitable = true;

    /**
     * Create a new client from an IP address
     */
    public Client (InetAddress ipaddress) {
	this.ipaddress = ipaddress;
    }

    /**
     * Create a new client from an IP address and HTTP header
     */
    public Client (InetAddress ipaddress, SETIRequestHeader header) {
	this.ipaddress = ipaddress;
        
	String system = header.dataSystem();
	// With no data system reported, the client stays VLAR-suitable; otherwise it is suitable only
	// if the system is listed in the config.
	if (system != null) {
	    vlar_suitable = Config.vlarr_suitablesystems.contains(system);
	}
    }

    /**
     * Create a new client from a readable identifier
     */
    public Client (String ip) throws UnknownHostException {
	// Blank input is rejected here because getByName would resolve it to the loopback address. A
	// null string throws a NullPointerException.
	if (ip.trim().length() == 0) {
	    throw new UnknownHostException("no id supplied");
	}

	ipaddress = InetAddress.getByName(ip);
    }

    /**
     * Get the client's IP address
     */
    public String ip () {
	return Formatter.inetAddress(ipaddress);
    }

    /**
     * Get the client's name (alias if available, else IP address)
     */
    public String name () {
	// Falls back to the formatted IP when no alias resolves.
	try {
	    return Aliases.lookupAlias(this);
	} catch (UnknownHostException uhe) {
	    return ip();
	}
    }

    /**
     * Determine if the client is suitable for VLAR workunits
     */
    public boolean isVLARSuitable () {
	return vlar_suitable;
    }
}
