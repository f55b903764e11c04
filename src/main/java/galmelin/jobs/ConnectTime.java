package galmelin.jobs;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
   Stores an hour:minute variable, and is able to compare it to Dates
*/
 
public class ConnectTime
{
  private GregorianCalendar cal = new GregorianCalendar();
  
  protected int hour, min;

  /**
   * Accepts "H:MM" or "HH:MM" with the colon at index 0 to 2. A missing colon (-1) makes
   * substring() throw, and that is reported as an IOException. Hour and minute are not
   * range-checked here.
   */
  public ConnectTime(String str) throws IOException
  {
    int colon = str.indexOf(':');

    if (colon > 2) throw new IOException("Invalid format for connection time(1); " + str);
    
    try
    {
      hour = Integer.parseInt(str.substring(0, colon));
      min = Integer.parseInt(str.substring(colon + 1));
    }
    catch (Throwable t)
    {
      throw new IOException("Invalid format for connection time(2); " + str);
    }
  }

  /**
   * Synchronized because every comparison mutates the shared calendar.
   */
  synchronized boolean isAfter(Date d)
  {
    cal.setTime(d);

    int oh = cal.get(Calendar.HOUR_OF_DAY);
    int om = cal.get(Calendar.MINUTE);

    // Inclusive, and seconds are ignored: a time equal to d's hour and minute counts as after it.
    if (hour > oh || (hour == oh && min >= om)) return true;
    else return false;
  }
  
  synchronized boolean isBefore(Date d)
  {
    cal.setTime(d);

    int oh = cal.get(Calendar.HOUR_OF_DAY);
    int om = cal.get(Calendar.MINUTE);

    // Also inclusive, so a time equal to d is both before and after it.
    if (hour < oh || (hour == oh && min <= om)) return true;
    else return false;
  }

  boolean isAfter(ConnectTime ot)
  {
    if (hour > ot.hour || (hour == ot.hour && min >= ot.min)) return true;
    else return false;
  }

  public String toString()
  {
    NumberFormat nf = NumberFormat.getInstance();

    nf.setGroupingUsed(false);
    nf.setMinimumIntegerDigits(2);
    
    return nf.format(hour) + ":" + nf.format(min);
  }

  /**
     @param d is the Date; if this time is the same as d it is deemed to be +24 hours ahead
     @returns the number of minutes gap between this connect time and Date d.
  */
  synchronized int gapFrom(Date d)
  {
    cal.setTime(d);

    int oh = cal.get(Calendar.HOUR_OF_DAY);
    int om = cal.get(Calendar.MINUTE);

    int gap;

    // Example: this is 23:00 and d is 22:30, giving 30. This is 01:00 and d is 23:30, giving
    // (24+1-23)*60 + (0-30) = 90. An equal time gives 1440, so the result is always 1 to 1440.
    if (hour > oh || (hour == oh && min > om))
    {
      gap = ((hour - oh) * 60) + (min - om);
    }
    else
    {
      gap = ((24 + hour - oh) * 60) + (min - om);
    }

    return gap;
  }
  
  
}
