/*
 * Checks ConnectTime and ConnectWindow. A window must be open between its times, also when it
 * wraps past midnight. Minute counts are checked for the gap until a window or time comes round
 * and for the minutes a window stays open. at() fixes the calendar day, so only hour and minute
 * vary. Malformed times must be refused with an IOException naming the text.
 */
package galmelin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

/** ConnectTime and ConnectWindow: windows across midnight, and the gaps to them. */
public class ConnectWindowTest {

  private static Date at(int hour, int min) {
    // GregorianCalendar months start at 0, so 11 is December.
    return new GregorianCalendar(2026, 11, 17, hour, min).getTime();
  }

  private static ConnectWindow window(String from, String to) throws IOException {
    return new ConnectWindow(new ConnectTime(from), new ConnectTime(to));
  }

  @Test
  public void windowsOpenBetweenTheirTimes() throws IOException {
    ConnectWindow day = window("9:00", "17:00");
    assertFalse(day.windowOpen(at(8, 59)));
    assertTrue(day.windowOpen(at(9, 0)));
    // Both end minutes count as open: 17:00 is inside and 17:01 is not.
    assertTrue(day.windowOpen(at(17, 0)));
    assertFalse(day.windowOpen(at(17, 1)));
    assertEquals("09:00 - 17:00", day.toString());

    // 22:00 to 02:00 wraps midnight, so 23:30 and 01:59 are inside and 21:59 is outside.
    ConnectWindow night = window("22:00", "02:00");
    assertTrue(night.windowOpen(at(23, 30)));
    assertTrue(night.windowOpen(at(1, 59)));
    assertFalse(night.windowOpen(at(3, 0)));
    assertFalse(night.windowOpen(at(21, 59)));
  }

  @Test
  public void gapsAreCountedInMinutesAcrossMidnight() throws IOException {
    ConnectWindow night = window("22:00", "02:00");
    // 21:15 to 22:00 is 45 minutes.
    assertEquals(45, night.gapFrom(at(21, 15)));
    // At the opening minute the gap is 1440, a full day, not 0.
    assertEquals(1440, night.gapFrom(at(22, 0)));
    // From 23:30 to 02:00 is 30 + 120 = 150 minutes.
    assertEquals(150, night.openFor(at(23, 30)));
    // at its closing minute a window is still open, for no more minutes, unless it is open all day
    assertEquals(0, night.openFor(at(2, 0)));
    assertEquals(1440, window("9:00", "9:00").openFor(at(9, 0)));
    // At noon the window is closed, and openFor gives -1.
    assertEquals(-1, night.openFor(at(12, 0)));
    // 23:30 to 01:00 crosses midnight: 30 + 60 = 90 minutes.
    assertEquals(90, new ConnectTime("01:00").gapFrom(at(23, 30)));
  }

  @Test
  public void badTimesAreRefused() {
    // No colon, a three-digit hour, and letters.
    String[] bad = {"2200", "100:00", "ab:cd"};
    for (int i = 0; i < bad.length; i++) {
      try {
        new ConnectTime(bad[i]);
        fail(bad[i] + " was taken");
      } catch (IOException e) {
        assertTrue(e.getMessage().contains(bad[i]));
      }
    }
  }
}
