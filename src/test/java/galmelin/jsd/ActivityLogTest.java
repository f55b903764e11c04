/*
 * Checks that ActivityLog.logMessage, given a 103-character path with no space, still prints all
 * of it, with stdout captured for the call and restored in finally.
 */
package galmelin.jsd;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** How ActivityLog wraps a long line. */
public class ActivityLogTest {

  @Test
  public void aLineWithNoSpaceToBreakAtIsWrappedWhole() {
    String path = "/nonexistent/" + "x".repeat(90);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    System.setOut(new PrintStream(out, true));
    try {
      ActivityLog.logMessage(path);
    } finally {
      System.setOut(stdout);
    }
    // Removing each line separator followed by three spaces undoes the wrapping, so the path must
    // reappear intact.
    String text = out.toString().replace(System.lineSeparator() + "   ", "");
    assertTrue(text, text.contains(path));
  }
}
