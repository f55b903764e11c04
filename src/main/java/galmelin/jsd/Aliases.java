/*
 * Keeps a map from an address string to an alias, filled from a config file and queried per
 * client. readAliases resolves each line's name with InetAddress.getByName, keys it by
 * Formatter.inetAddress and stores the line's data as the alias. lookupAlias reads the map by
 * client.ip(), so that string must match the Formatter form for a hit.
 */
package galmelin.jsd;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;

import galmelin.parser.ConfigParser;
import galmelin.parser.ParsedLine;
import galmelin.userbase.Client;

public class Aliases {
	private static Hashtable aliases = new Hashtable();

	public static String lookupAlias(Client client) throws UnknownHostException {
		String alias = (String) aliases.get(client.ip());
		if (alias != null) return alias;
		// A client with no alias gets an UnknownHostException naming the client rather than a null
		// return.
		throw new UnknownHostException(client.toString());
	}

	public static void readAliases(String fname) throws IOException {
		File aliases_f = new File(fname);
		// A missing file leaves the map unchanged and raises no error.
		if (!aliases_f.exists()) return;
		InputStreamReader r =
			new InputStreamReader(
				new FileInputStream(aliases_f));
		readAliases(new ConfigParser(r));
		r.close();
	}

	public static void readAliases(ConfigParser r) throws IOException {
		while (true) {
			ParsedLine p;
			
			try {
				// EOF ends the scan quietly. Any other parse error is logged and stops reading,
				// while entries already stored stay.
				p = r.parseLine();
			} catch (EOFException e1) {
				return;
			} catch (Exception e1) {
				ActivityLog.logException("scanning aliases", e1);
				return;
			}

			try {
				InetAddress addr =
					InetAddress.getByName(
						p.getName().toString());
				String real_addr = p.getData();
				// A later line for the same address replaces the earlier alias. A name that cannot
				// be resolved is logged and skipped.
				aliases.put(Formatter.inetAddress(addr), real_addr);
			} catch (Exception e1) {
				ActivityLog.logException(
					"scanning alias; " + p,
					e1);
				continue;
			}
		}
	}
}
