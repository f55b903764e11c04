package galmelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Console commands, monitored client folders, machine aliases. */
public class ConsoleMonitorAliasTest {
  private Harness h;

  @Before
  public void harness() throws Exception {
    h = new Harness();
  }

  @After
  public void stop() throws Exception {
    h.stop();
  }

  @Test
  public void kickAndExitAreTypedOnTheConsole() throws Exception {
    // Berkeley is down at first: the lookup fails and galmeLin sleeps for 30 minutes
    h.start("CacheSize a@x.org 1\n");
    Harness.waitFor(() -> h.log().contains("failed to connect to server"), "the failed connect");
    h.startStub("a@x.org");
    // The output stream of the galmeLin process feeds its standard input, which is where console
    // commands are read.
    OutputStream console = h.door.getOutputStream();
    console.write("kick\n".getBytes());
    console.flush();
    Harness.waitFor(() -> h.data("user_1/info.jsd").exists(), "the lookup after the kick");
    assertTrue(h.log().contains("Trying server.."));

    console.write("exit\n".getBytes());
    console.flush();
    // The exit command ends the process with code 0.
    assertEquals(0, h.exitCode());
    assertTrue(h.log().contains("exiting at user request"));
  }

  @Test
  public void monitorShowsProgressOfAnActiveUnit() throws Exception {
    h.startStub("a@x.org");
    File box = new File(h.dir, "box");
    box.mkdir();
    h.start("CacheSize a@x.org 1\n");
    Harness.waitFor(() -> h.data("user_1/workunits").exists(), "the cache");
    String name = Harness.match(h.getWorkUnit(1), "name=(\\S+)");

    // A progress value of 0.4213 is expected to show as 42.1% once the monitor reads this file.
    h.write("box/state.sah", "ncfft=100\ncpu=1800.5\nprog=0.4213\nbt_power=2.5\n");
    // The header names the unit user 1 was just given, which ties the monitored progress to that
    // user's page.
    h.write("box/result_header.sah", "type=result\nname=" + name + "\nend_header\n");
    h.stopDoor();
    // The Monitor line gives the folder and then the name crunchbox, which appears in the expected
    // progress text.
    h.start("CacheSize a@x.org 1\nMonitor box crunchbox\n");
    Harness.waitFor(() -> h.get("/users/1/index.html").contains("42.1% on crunchbox"), "the progress");
    // a monitor whose folder is missing is logged and skipped
    h.stopDoor();
    // A Monitor line for a missing folder is expected to be logged while galmeLin still starts.
    h.start("CacheSize a@x.org 1\nMonitor nowhere other\n");
    assertTrue(h.log().contains("could not find nowhere"));
  }

  @Test
  public void aliasNamesTheClientMachine() throws Exception {
    h.startStub("a@x.org");
    h.write("aliases.jsd", "127.0.0.1 desk-pc\n127.0.0.2\n");
    h.start("CacheSize a@x.org 1\n");
    Harness.waitFor(() -> h.data("user_1/workunits").exists(), "the cache");
    h.getWorkUnit(1);
    String page = h.get("/users/1/index.html");
    assertTrue(page, page.contains("<td>desk-pc</td>"));
    assertFalse(page.contains("<td>127.0.0.1</td>"));
    // the line with no name is logged and skipped
    assertTrue(h.log().contains("scanning alias; 127.0.0.2"));
  }
}
