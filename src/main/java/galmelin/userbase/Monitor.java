/*
 * Reads a client directory's state.sah and result_header.sah on each scan call, then pushes the
 * client's progress, CPU time and best Gaussian, triplet, pulse and spike values into the matching
 * work unit from the UserBase. The constructor only checks the directory; scan does the reading
 * and may be called repeatedly. Between scans the monitor keeps the current work unit, so a new
 * lookup happens only when the name in the header changes.
 */
package galmelin.userbase;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import galmelin.http.HTTPContentStream;
import galmelin.parser.POSTParser;
import galmelin.parser.ParsedLine;
import galmelin.userbase.wus.ProcessableWorkUnit;

/**
 * Monitor processes status data for a particular client directory and
 * updates the current work unit with this client's progress and best finds.
 */
class Monitor {

    private String path, name;
    private File dir;
    private ProcessableWorkUnit cur_wu;
    private UserBase userbase;
    /**
     * A value of -1 marks "not yet read"; scan resets both before each parse.
     */
    private float cpu, prog;
    /**
     * These are only assigned when their line is found, and only bt_power is reset per scan, so
     * any others missing from a later state.sah keep the previous scan's values.
     */
    private double proc_bg_score, proc_bg_power, proc_bg_fit, proc_bt_score, proc_bt_power; 
    private double proc_bs_score, proc_bs_power, proc_bp_score, proc_bp_power;
    
    Monitor (UserBase userbase, String path, String name) throws IOException {
	this.path = path;
        this.name = name;
        dir = new File(path);
        this.userbase = userbase;
        
	// Both checks run once, at construction; if the directory disappears later, scan fails with an
	// IOException when it opens state.sah.
	if (!dir.exists()) {
	    throw new IOException("could not find " + dir);
	}

    	if (!dir.isDirectory()) {
	    throw new IOException("'" + dir + "' is not a directory");
	}
    }

    /**
     * Refresh/update process
     */
    void scan () throws IOException {
	File state = new File(dir, "state.sah");
	File result_header = new File(dir, "result_header.sah");

	FileInputStream in = new FileInputStream(state);
	HTTPContentStream hcs = new HTTPContentStream(in);
	POSTParser parser = new POSTParser(hcs);

	cpu = -1;
	prog = -1;
        proc_bt_power = -1;
        
	try {
	    // Stops as soon as prog, cpu and bt_power have all been read, so any lines after them are
	    // not parsed; otherwise it runs until the parser throws EOFException at end of stream.
	    while (prog < 0 || cpu < 0 || proc_bt_power < 0) {
		ParsedLine line = parser.parseLine();
		if (line.getName().equals("cpu")) {
		    cpu = line.getDataFloat();
                    continue;
		}
                
                if (line.getName().equals("prog")) {
                    prog = line.getDataFloat();
                    continue;
                }
                
		if (line.getName().equals("bg_score")) {
		    proc_bg_score = line.getDataDouble();
                    continue;
		}
                
                if (line.getName().equals("bg_power")) {
                    proc_bg_power = line.getDataDouble();
                    continue;
                }
                
                if (line.getName().equals("bg_sigma")) {
                    proc_bg_fit = line.getDataDouble();
                    continue;
                }
                
                if (line.getName().equals("bs_score")) {
                    proc_bs_score = line.getDataDouble();
                    continue;
                }
                
                if (line.getName().equals("bs_power")) {
                    proc_bs_power = line.getDataDouble();
                    continue;
                }
                
                if (line.getName().equals("bp_score")) {
                    proc_bp_score = line.getDataDouble();
                    continue;
                }
                
                if (line.getName().equals("bp_power")) {
                    proc_bp_power = line.getDataDouble();
                    continue;
                }
                
                if (line.getName().equals("bt_score")) {
                    proc_bt_score = line.getDataDouble();
                    continue;
                }
                
                if (line.getName().equals("bt_power")) {
                    proc_bt_power = line.getDataDouble();
                    continue;
                }
            }
	} catch (EOFException eofe) { /* ignore */
	} finally {
	    in.close();
	}

	// Drops the work unit only when neither prog nor cpu was read; if just one was found,
	// processing continues with the other still at -1.
	if (!(prog >= 0) && !(cpu >= 0)) {
	    cur_wu = null;
	    return;
	}

	in = new FileInputStream(result_header);
	hcs = new HTTPContentStream(in);
	parser = new POSTParser(hcs);

	// This local shadows the name field; the monitor's own name is passed below as this.name.
	String name = null;
	try {
	    while (name == null) {
		ParsedLine pl = parser.parseLine();
		if (pl.getName().equals("name")) {
		    name = pl.getData();
		}
	    }
	} catch (EOFException eofe) { /* ignore */
	} finally {
	    in.close();
	}

	/*
	 * no work unit name was found, hence there is not enough data to
	 * warrant creation of a work unit
	 */
	if (name == null) {
	    // cur_wu is left as it is, so it can be reused if the same name appears on a later scan.
	    cpu = -1;
	    prog = -1;
	    return;
	}

	// If two scans in a row read the same name, the cached unit is reused; a different name
	// triggers a fresh lookup.
	if ((cur_wu == null) || !cur_wu.dataName().equals(name)) {
	    /*
	     * either the monitor has never seen a work unit, or this is
	     * a new work unit
	     */
	    cur_wu = userbase.lookupWorkUnit(name);
	}

	// The lookup result may be null, in which case this scan records nothing.
	if (cur_wu != null) {
	    cur_wu.setProgress(prog, cpu, this.name);
            cur_wu.setBestGaussian(proc_bg_score, proc_bg_power, proc_bg_fit);
	    cur_wu.setBestTriplet(proc_bt_score, proc_bt_power);
	    cur_wu.setBestPulse(proc_bp_score, proc_bp_power);
	    cur_wu.setBestSpike(proc_bs_score, proc_bs_power);
	}
    }
}
