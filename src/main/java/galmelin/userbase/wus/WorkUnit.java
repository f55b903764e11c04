/*
 * Base for all work units: holds the header (task, version, name), owner, download date, the
 * recording info lines and the best-result scores. parseHeader reads the header lines from a
 * POST-style stream, and scanInfo reads the info lines that follow, optionally echoing each one to
 * a POSTWriter so a unit can be copied on while it is parsed. Units compare equal to a String or
 * Result of the same name and are ordered by download date.
 */
package galmelin.userbase.wus;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;

import galmelin.http.BadResponseException;
import galmelin.http.HTTPContentStream;
import galmelin.http.POSTWriter;
import galmelin.jsd.Config;
import galmelin.parser.POSTParser;
import galmelin.parser.ParsedLine;
import galmelin.parser.ParsedString;
import galmelin.parser.Parser;
import galmelin.userbase.User;
import galmelin.userbase.res.Result;

public abstract class WorkUnit {

	protected String data_task;
	protected int data_version;
	protected String data_name;
	protected User user;

	protected Date download_date;

	protected float info_start_ra;
	protected float info_start_dec;
	protected float info_end_ra;
	protected float info_end_dec;
	protected float info_angle_range;
	protected Date info_time_recorded;
	protected double info_subband_base;
	protected String info_receiver;
	//2 decimal places
	protected int info_tape_version;

	protected double proc_bg_score;
	protected double proc_bg_power;
	protected double proc_bg_fit;

	protected double proc_bt_score;
	protected double proc_bt_power;

	protected double proc_bs_score;
	protected double proc_bs_power;

	protected double proc_bp_score;
	protected double proc_bp_power;

	/**
	 * Header lines are read in a fixed order; a type other than work unit rejects the stream.
	 */
	protected void parseHeader (HTTPContentStream softstore) throws BadResponseException, IOException {
		Parser parse = new POSTParser(softstore);

		//type
		if (!parse.parseParam("type").equals("work unit"))
			throw new BadResponseException("type != work unit");

		//task
		data_task = parse.parseParam("task");

		//version
		data_version = parse.parseParamInt("version");

		//name
		data_name = parse.parseParam("name");

		// The value is ignored; reading it leaves the stream at the first info line.
		parse.parseParam("end_header");
	}


	protected void scanInfo (HTTPContentStream stream) throws IOException {
		scanInfo(stream, null);
	}

	protected void scanInfo (HTTPContentStream stream, POSTWriter wr) throws IOException {
		POSTParser param = new POSTParser(stream);
		scanInfo(param, wr);
	}

	private void scanInfo (POSTParser param, POSTWriter wr) throws IOException {
		// BigDecimal keeps the fractional day exact before conversion, e.g. 2440588.0 minus
		// 2440587.5 is 0.5 day, times 86400000 gives 43200000 ms, noon on 1 January 1970 UTC.
		BigDecimal mult = new BigDecimal(86400000);
		BigDecimal sub = new BigDecimal(2440587.5);

		// Reads until tape_version; lines with other names are not stored but are still echoed.
		while (true) {
			ParsedLine line = param.parseLine();
			ParsedString name = line.getName();

			if (name.equals("start_ra"))
				info_start_ra = line.getDataFloat();
			else
			if (name.equals("start_dec"))
				info_start_dec = line.getDataFloat();
			else
			if (name.equals("end_ra"))
				info_end_ra = line.getDataFloat();
			else
			if (name.equals("end_dec"))
				info_end_dec = line.getDataFloat();
			else
			if (name.equals("angle_range"))
				info_angle_range = line.getDataFloat();
			else
			if (name.equals("time_recorded")) {
				// longValue drops any fraction of a millisecond.
				long millis = line.getDataBigD().subtract(sub).multiply(mult).longValue();
				info_time_recorded = new Date(millis);
			}
			//julian day to milliseconds since 1970:
			//(24*60*60*1000) = mult, 2440587.5 = sub.
			else
			if (name.equals("subband_base"))
				info_subband_base = line.getDataBigD().doubleValue();
			else
			if (name.equals("receiver"))
				info_receiver = line.getData();
			else
			if (name.equals("tape_version"))
				info_tape_version = (int)Math.round(line.getDataDouble() * 100);

			// Every line is echoed, including unknown ones, and before the break, so tape_version
			// itself is copied too.
			if (wr != null) wr.writeParam(name.toString(), line.getData());

			// tape_version must be the last info line, since it ends the loop.
			if (line.getName().equals("tape_version")) break;
		}
	}

	public User getUser () {
		return user;
	}

	public String dataName () {
		return data_name;
	}

	public boolean equals (Object o) {
		// A String or Result matches by name; any other object matches only itself.
		if (o instanceof String)
			return o.equals(data_name);
		else
		if (o instanceof Result)
			return ((Result)o).dataName().equals(data_name);
		else
		if (o != this)
			return false;
		else
			return true;
	}

	public synchronized String toString () {
		return data_name;
	}

	public abstract boolean isLost ();

	public float infoStartRa () {
		return info_start_ra;
	}

	public float infoStartDec () {
		return info_start_dec;
	}

	public float infoEndRa () {
		return info_end_ra;
	}

	public float infoEndDec () {
		return info_end_dec;
	}

	public float infoAngleRange () {
		return info_angle_range;
	}

	public Date infoTimeRecorded () {
		return info_time_recorded;
	}

	public double infoSubbandBase () {
		return info_subband_base;
	}

	public String infoReceiver () {
		return info_receiver;
	}

	public float infoTapeVersion () {
		// Stored in hundredths, e.g. 115 returns 1.15f.
		return info_tape_version/100f;
	}


	public double procBGScore () {
		return proc_bg_score;
	}

	public double procBGPower () {
		return proc_bg_power;
	}

	public double procBGFit () {
		return proc_bg_fit;
	}

	public double procBTScore () {
		return proc_bt_score;
	}

	public double procBTPower () {
		return proc_bt_power;
	}

	public double procBSScore () {
		return proc_bs_score;
	}

	public double procBSPower () {
		return proc_bs_power;
	}

	public double procBPScore () {
		return proc_bp_score;
	}

	public double procBPPower () {
		return proc_bp_power;
	}

	public synchronized Date getDownloadDate () {
		return download_date;
	}

	public synchronized boolean before (WorkUnit wu) {
		// An earlier download sorts first; both units need a download date set.
		return download_date.before(wu.download_date);
	}

	public boolean hasVLAR () {
		// VLAR applies when the angle range is at or below the configured threshold, and never
		// when the feature is disabled.
		if (Config.vlarr_enabled)
			return (info_angle_range <= Config.vlarr_threshold);
		else
			return false;
	}

}
