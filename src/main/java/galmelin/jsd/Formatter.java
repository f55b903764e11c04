package galmelin.jsd;

import java.net.InetAddress;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * various formatting methods essential to this program
 * like dates, IP addresses, cpu time, etc.
 *
 */
public class Formatter {

  private static final DateFormat datef = DateFormat.
                                        getDateInstance();

  private static final DateFormat date_input_format = DateFormat.
                                                getDateInstance(DateFormat.SHORT);

  private static final DateFormat http_date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'");

  static {
    // Output must be in GMT to match the literal 'GMT' suffix.
    http_date.setTimeZone(TimeZone.getTimeZone("GMT"));
  }

  /**
   * A parsed year before this is moved forward a century, so 1945 becomes 2045.
   */
  private static final int CENTURY_CUTOFF = 1950;

  /**
   * Format a CPU time in a nice way
   */
  public static String cpuTime(double time) {

    // The fraction is dropped; under one second, zero or negative gives "". Hours are not wrapped:
    // 3725.9 gives "01:02:05", 100000 gives "27:46:40".
    long sec = (long)time;
    NumberFormat nf = NumberFormat.getInstance();
    nf.setGroupingUsed(false);
    nf.setMinimumIntegerDigits(2);
    if (sec > 0) {
      long hours = (sec/3600);
      long min = (sec/60)%60;
      long nsec = sec%60;
      return nf.format(hours)+":"+nf.format(min)+":"+nf.format(nsec);
    } else
      return "";
  }

  /**
  * Format an IP address.
  */
  public static String inetAddress(InetAddress ip) {
    // Prints the first four address bytes in dotted decimal.
    byte[] address = ip.getAddress();

    String out = String.valueOf(byteToInt(address[0]));
    for (int a=1; a<4; a++) {
      out += "." + byteToInt(address[a]);
    }
    return out;
  }

  /**
  * Format a Date.
  */
  public static String date(Date d) {
    if (d == null)
      return "";
    return datef.format(d);
  }

  /**
   * Convert byte to positive integer.
   * Handles the Java problem of no unsigned datatypes.
   *
   * @param b lower order byte storing the positive integer representation
   * @return lower byte is the positive integer representation, all others are 0
   */
  private static int byteToInt(byte b) {
    // Equivalent to b & 0xFF: byte -64 (0xC0) gives 192.
    return (b & 0x7F)|(b & 0x80);
  }

  /**
   * Generate string representation of a date as used in the input
   * table, in the short date format of the default locale
   *
   * @param input_date date to convert to an input string
   * @return string representation of date requested
   */
  public static String inputDate(Date input_date) {
    return date_input_format.format(input_date);
  }

  /**
   * Turn a string representation of a date (normally input from a table)
   * into a Date.
   *
   * @param str string to parse
   * @param inclusive whether to force month/day pair to include the end of the day or start of day by default
   * @return corresponding date
   * @throws ParseException unparseable string
   */
  public static Date parseInputDate(String str, boolean inclusive) throws ParseException {
    // Throws ParseException on unparseable input; the time of day from the string is discarded.
    Date base_date = date_input_format.parse(str);
    Calendar cal = new GregorianCalendar();
    cal.setTime(base_date);
    int year = cal.get(Calendar.YEAR);
    int dayom = cal.get(Calendar.DAY_OF_MONTH);
    int month = cal.get(Calendar.MONTH);
    if (year < CENTURY_CUTOFF)
      year += 100;
    // The inclusive end is 23:59:00, so times within the day's last minute fall after it.
    if (inclusive)
      return new GregorianCalendar(year, month, dayom, 23, 59).getTime();
    else
      return new GregorianCalendar(year, month, dayom, 0, 0).getTime();

  }

  /**
  * Format a date for inclusion in a Date: HTTP header, such as a last modifed date.
  * Uses format "EEE, dd MMM yyyy HH:mm:ss 'GMT'"
  */
  public static String httpDate(Date d) {
    return http_date.format(d);
  }

}
