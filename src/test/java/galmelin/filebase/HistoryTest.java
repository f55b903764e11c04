/*
 * Checks two parts of the history. HistoryIndex records where each work unit's entries lie and
 * must survive a round trip through POSTWriter and POSTParser. ResultHistoryRange reads a CSV
 * history file and yields only the results dated within a range, each paired with its work unit
 * line when there is one. A third test reads a work unit line and writes it back under a German
 * locale, and the text must not change. All times are offsets from the current second, so the
 * ranges hold whenever the test runs.
 */
package galmelin.filebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;

import galmelin.http.POSTWriter;
import galmelin.parser.CSVParser;
import galmelin.parser.POSTParser;
import galmelin.userbase.res.PastResult;
import galmelin.userbase.wus.PastWorkUnit;

/** HistoryIndex, and the date range that ResultHistoryRange reads. */
public class HistoryTest {
  /**
   * Seconds in a day, since history times are in whole seconds.
   */
  private static final long DAY = 86400L;
  /**
   * The moment all history times are offset from, in seconds.
   */
  private final long now = System.currentTimeMillis() / 1000;

  @Test
  public void indexFindsTheFirstEntryAndSurvivesARoundTrip() throws Exception {
    HistoryIndex index = new HistoryIndex();
    // wu1 is entered twice, at pointers 0 and 300.
    index.newWorkunit("wu1", 0);
    index.newWorkunit("wu2", 120);
    index.newWorkunit("wu1", 300);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    index.writeToPost(new POSTWriter(out));
    index = new HistoryIndex(new POSTParser(new ByteArrayInputStream(out.toByteArray())));

    // The true lookups come first. After them, wu1 answers with its later pointer 300, and wu2,
    // entered once, is no longer found.
    assertEquals(120, index.lookupPointer("wu2", true));
    assertEquals(0, index.lookupPointer("wu1", true));
    assertEquals(300, index.lookupPointer("wu1", false));
    try {
      index.lookupPointer("wu2", false);
      fail("a deleted entry was found");
    } catch (UnknownWorkUnitException e) {
    }
  }

  private String workunit(String name, long day) {
    long t = now + day * DAY;
    // One time t fills all three time fields, and 0.4 is the value read back as infoAngleRange.
    return "workunit," + name + ",127.0.0.1,100," + t + "," + t + ",1.5,1.25,1.6,1.5,0.4," + t
        + ",1418759765.625,ao1420,3.25,0,0,0,0,0,0,0,0,0\n";
  }

  private String result(String name, long sent, long calculated) {
    // sent and calculated are day offsets from now, and the CPU time is 3725.5 in every result.
    return "result," + name + ",127.0.0.1,3725.5," + (now + sent * DAY) + "," + (now + calculated * DAY) + "\n";
  }

  private Date day(long d) {
    return new Date((now + d * DAY) * 1000);
  }

  @Test
  public void rangeHoldsOnlyResultsBetweenItsDates() throws Exception {
    File f = File.createTempFile("history", ".jsd");
    // old is calculated on day -9 and sent on day -8; wu1 and wu2 are calculated on days -3 and -2
    // and both sent on day -1. pt on day 0 has no work unit line, and late is on day 5.
    Files.write(f.toPath(), (workunit("old", -9) + result("old", -8, -9) + workunit("wu1", -3)
        + workunit("wu2", -2) + result("wu2", -1, -2) + result("wu1", -1, -3) + result("pt", 0, 0)
        + result("late", 5, 5)).getBytes());

    // With false, results are dated by calculation. From day -4 to day 1 that keeps wu2, wu1 and
    // pt, and drops old (-9) and late (5).
    ResultHistory range = new ResultHistoryRange(f, false, day(-4), day(1));
    PastResult r = range.nextResult();
    assertEquals("wu2", r.dataName());
    // The result comes paired with the work unit line of the same name from earlier in the file.
    assertEquals("wu2", r.getWorkUnit().dataName());
    assertEquals(3725.5, r.cpuTime(), 0);
    r = range.nextResult();
    assertEquals("wu1", r.dataName());
    assertTrue(r.hasWorkUnit());
    assertEquals(0.4f, r.getWorkUnit().infoAngleRange(), 0);
    r = range.nextResult();
    assertEquals("pt", r.dataName());
    assertFalse(r.hasWorkUnit());
    try {
      range.nextResult();
      fail("a result after the range");
    } catch (EOFException e) {
      assertFalse(range.hasMoreHistory());
    }

    // dated by sending: wu2 and wu1 were calculated before the range but sent in it
    range = new ResultHistoryRange(f, true, new Date(day(-1).getTime() - 1000), day(1));
    assertEquals("wu2", range.nextResult().dataName());
    assertEquals("wu1", range.nextResult().dataName());

    // Ranges wholly before old or after late hold nothing, and a missing file gives an empty
    // range, not an exception.
    assertFalse(new ResultHistoryRange(f, false, day(-20), day(-15)).hasMoreHistory());
    assertFalse(new ResultHistoryRange(f, false, day(10), day(20)).hasMoreHistory());
    assertFalse(new ResultHistoryRange(new File(f.getPath() + ".missing"), false, day(-4), day(1)).hasMoreHistory());
  }

  @Test
  public void workUnitLinesReadBackAsWritten() throws Exception {
    // Values such as 1.2345 and 12.345678 have to come back exactly as written, which a decimal
    // comma would change.
    String line = "workunit,wu1,127.0.0.1,3725.25,100,200,1.2345,1.25,1.6,1.5,0.4,300,1418759765.6253,"
        + "ao1420,3.25,0.125,0,0,0,0,0,0,0,12.345678";
    Locale locale = Locale.getDefault();
    // a locale that writes a decimal comma
    Locale.setDefault(Locale.GERMANY);
    try {
      PastWorkUnit wu = new PastWorkUnit(0, new CSVParser(new ByteArrayInputStream((line + "\n").getBytes())).parseLine());
      assertEquals(line, wu.writeToCSV());
    } finally {
      // Restored in finally, so a failure does not leave later tests running under the German
      // locale.
      Locale.setDefault(locale);
    }
  }
}
