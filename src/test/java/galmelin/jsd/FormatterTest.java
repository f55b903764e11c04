/*
 * Checks two Formatter helpers: cpuTime turning seconds into hours:minutes:seconds, and the round
 * trip of a date through inputDate and parseInputDate. The flag given to parseInputDate picks the
 * start of the typed day or its last minute, and text that is no date throws ParseException.
 */
package galmelin.jsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

/** Formatter's CPU times and the dates typed into the history form. */
public class FormatterTest {

  @Test
  public void cpuTimeIsHoursMinutesSeconds() {
    // 3725.9 s is 3600 + 120 + 5.9, so 01:02:05 with the fraction dropped; 100000 s gives 27
    // hours, not wrapped at a day.
    assertEquals("01:02:05", Formatter.cpuTime(3725.9));
    assertEquals("27:46:40", Formatter.cpuTime(100000));
    assertEquals("", Formatter.cpuTime(0.5));
  }

  @Test
  public void inputDatesCoverWholeDays() throws ParseException {
    Date d = new GregorianCalendar(2026, 11, 17, 13, 45).getTime();
    String typed = Formatter.inputDate(d);
    assertEquals(new GregorianCalendar(2026, 11, 17).getTime(), Formatter.parseInputDate(typed, false));
    Calendar end = new GregorianCalendar();
    end.setTime(Formatter.parseInputDate(typed, true));
    assertEquals(23, end.get(Calendar.HOUR_OF_DAY));
    assertEquals(59, end.get(Calendar.MINUTE));
    try {
      Formatter.parseInputDate("next week", false);
      fail("a date that is none was taken");
    } catch (ParseException e) {
    }
  }
}
