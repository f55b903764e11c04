/*
 * Writes timestamped log entries to stdout, a log file or both, and mirrors each entry,
 * timestamped but unwrapped, to an open Banner. Every public entry point funnels into
 * writeToLog(header, text). That method collapses consecutive identical texts into a repeat count,
 * prefixes the time from datef, pads the header to "X: " and wraps the text into physical lines of
 * at most 76 characters. logToFile chooses the destination and setDateFormat swaps the time
 * pattern. All public logging methods are synchronized on the class, which serializes access to
 * the shared repeat state.
 */
package galmelin.jsd;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import galmelin.http.HTTPHeaderException;
import galmelin.http.MalformedHeaderException;
import galmelin.jobs.BerkeleyJob;
import galmelin.server.BadOperationException;
import galmelin.server.ServerOperation;
import galmelin.userbase.User;
import galmelin.wi.Banner;

public class ActivityLog {
	private static int line_width = 76;
	private static String spaces = "   ";
	private static int header_length = 3;
	/**
	 * 76 minus the 3-character header leaves 73 characters of text per line. Continuation lines
	 * are indented by the three characters in spaces so they line up with the text after "E: ".
	 */
	private static int wrap_width = line_width - header_length;
	private static Banner any_banner = null;
	private static File log_file;
	private static final String line_sep = System.getProperty("line.separator");
	private static String last_line = null;
	private static int repeat_count = 0;
	private static final int max_repeat = 100;
	private static boolean force_stdout = false;

	public static final Date init_time = new Date();
	private static DateFormat datef =
		DateFormat.getDateTimeInstance(
			DateFormat.SHORT,
			DateFormat.MEDIUM,
			Locale.getDefault());

	static void setup() {
		datef.setTimeZone(TimeZone.getDefault());
	}

	static void setDateFormat(String format) throws IOException {
		DateFormat old_datef = datef;
		try {
			// The new pattern is test-formatted once. Success returns early; any failure restores
			// the previous format and falls through to the IOException.
			datef = new SimpleDateFormat(format);
			datef.setTimeZone(TimeZone.getDefault());

			// check that the new format can actually be used
			datef.format(new Date());
			
			return;
		} catch (Exception e) {
			datef = old_datef;
		}
		throw new IOException("invalid date format; " + format);
	}

	private static void writePhysicalLine(String line) {
		// Goes to stdout when no log file is set or stdout is forced. The file is opened, appended
		// to at its end and closed for every line, and any error there sends the line to stdout
		// instead.
		if (log_file == null || force_stdout) {
			System.out.println(line);
		}
		
		if (log_file != null) {
			try {
				RandomAccessFile out = new RandomAccessFile(log_file, "rw");
				try {
					out.seek(out.length());
					out.write(line.getBytes());

					if (line_sep == null) {
						out.write('\n');
					} else {
						out.write(line_sep.getBytes());
					}
				} finally {
					out.close();
				}
				return;

			} catch (Exception e) {
				System.out.println(line);
			}
		}
	}

	static void bannerOpen(Banner banner) {
		ActivityLog.any_banner = banner;
	}

	static void logToFile(String fname, boolean force_stdout) {
		// Cleared first so that a failed call leaves logging on stdout only. A file that is not
		// writable is created empty through FileOutputStream; if that also fails, log_file stays
		// null.
		log_file = null;

		File f = new File(fname);
		if (f.canWrite()) {
			log_file = f;
		} else {
			try {
			new FileOutputStream(f).close();
			log_file = f;
			} catch (Exception e) { }
		}

		ActivityLog.force_stdout = force_stdout;

		if (log_file == null) {
			logMessage(new StringBuffer(
				"cannot write to log file '")
				.append(f)
				.append("'. Output will continue to stdout")
				.toString());
		} else if (force_stdout) {
			System.out.println(
				new StringBuffer(
					"output will continue to '")
					.append(f)
					.append("' and stdout.")
					.toString());
		} else {
			System.out.println(
				new StringBuffer(
					"output will continue to '")
					.append(f)
					.append("' only.")
					.toString());
		}
	}

	private static void writeToLog(
		String header,
		String text,
		Exception e) {
		// FileNotFoundException and EOFException are subclasses of IOException, so they must be
		// tested before the general IOException branch to get their own wording.
		if (e instanceof FileNotFoundException) {
			writeToLog(
				header,
				text
					+ "could not open file '"
					+ e.getMessage()
					+ "'");
		} else if (e instanceof EOFException) {
			writeToLog(
				header,
				text + "got unexpected EOF: " + e.getMessage());
		} else if (e instanceof MalformedHeaderException) {
			writeToLog(
				header,
				text
					+ "bad or short HTTP header received; "
					+ e.getMessage());
		} else if (e instanceof HTTPHeaderException) {
			writeToLog(
				header,
				text
					+ "Error code received from remote server; "
					+ e.getMessage());

		} else if (e instanceof IOException || e instanceof BadOperationException) {
			writeToLog(header, text + e.getMessage());

		} else {
			writeToLog(header, text + e.toString());
		}
	}

	private static void writeToLog(String header, Exception e) {
		writeToLog(header, "", e);
	}

	private static void writeToLog(String header, String log) {
		// The comparison uses the text before the timestamp is added. Repeats are counted up to
		// the hundredth. At that point "Last message repeated 100 times" is written, the count
		// resets, and the line itself is written again.
		if (last_line != null && last_line.equals(log)) {
			repeat_count++;
			if (repeat_count < max_repeat) return;
		}

		if (repeat_count > 0) {
			writePhysicalLine("Last message repeated "
					+ repeat_count
					+ " times");

			if (any_banner != null) any_banner.logLine(
					"Last message repeated "
					+ repeat_count
					+ " times");

			repeat_count = 0;
		}

		last_line = log;

		Date now = new Date();
		String time = datef.format(now);
		log = time + " " + log;
		
		if (any_banner != null) {
			any_banner.logLine(header, log);
		}

		// With header_length 3, only an empty header is padded, to " : "; a one-letter header such
		// as "E" becomes "E: ".
		if (header.length() < ActivityLog.header_length - 2) {
			header =
				header
					+ spaces.substring(0,
						ActivityLog.header_length
							- 2
							- header.length())
					+ ": ";
		} else {
			header = header + ": ";
		}
		
		String got = null;
		boolean first_line = true;
		while (log != null) {
			if (log.length() > wrap_width) {
				got = null;
				// Searches back from index 73 for a space and splits there, dropping the space.
				// For example, 100 characters whose last space within the limit is at index 60
				// give a 60-character line and a 39-character remainder. With no space, the text
				// is cut at 72 characters.
				for (int lp = wrap_width; lp > 0 && got == null; lp--) {
					if (log.charAt(lp) == ' ')
					{
						got = log.substring(0, lp);
						if (log.length() > lp) {
							log = log.substring(lp + 1);
						} else {
							log = null;
						}
					}
				}
				
				if (got == null) {
					got = log.substring(0, wrap_width - 1);
					log = log.substring(wrap_width - 1);
				}
			} else {
				got = log;
				log = null;
			}

			if (first_line) {
				writePhysicalLine(header + got);
				first_line = false;
			} else {
				writePhysicalLine(spaces + got);
			}
		}
	}

	public static synchronized void logException(Exception e) {
		writeToLog("E", e);
	}

	public static synchronized void logMessage(String txt) {
		writeToLog("M", txt);
	}

	public static synchronized void logException(
		String prefix,
		Exception e) {
		writeToLog("E", "When " + prefix + ", ", e);
	}

	public static synchronized void logMessage(
		String prefix,
		String txt) {
		writeToLog("M", "When " + prefix + ", " + txt);
	}

	public static synchronized void logException(
		User user,
		Exception e) {
		writeToLog("E", e);
	}

	public static synchronized void logMessage(User user, String txt) {
		writeToLog("M", txt);
	}

	public static synchronized void logException(
		String prefix,
		User user,
		Exception e) {
		writeToLog("E", "When " + prefix + ", ", e);
	}

	public static synchronized void logMessage(
		String prefix,
		User user,
		String txt) {
		writeToLog("M", "When " + prefix + ", " + txt);
	}

	public static synchronized void logDebug(String str) {
		// Clearing last_line means this entry is never suppressed as a repeat.
		last_line = null;
		writeToLog("D", str);
	}
	
	public static synchronized void logBerkJob(BerkeleyJob job) {
	}
	
	public static synchronized void logBerkJobComplete(BerkeleyJob job) {
		writeToLog("B", "completed: " + job);
	}

	public static synchronized void logClientReq(ServerOperation op) {
	}

	public static synchronized void logClientReqComplete(ServerOperation op) {
		writeToLog("C", "completed: " + op);
	}

	public static synchronized void logKick(String msg) {
		last_line = null;
		writeToLog("O", msg);
	}
}
