package galmelin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import galmelin.jsd.Formatter;

/** Results uploaded by clients, stored, then submitted and logged. */
public class ResultJobsTest {
  private Harness h;
  private String name;

  @Before
  public void start() throws Exception {
    h = new Harness();
    h.startStub("a@x.org");
    h.start("CacheSize a@x.org 1\n");
    Harness.waitFor(() -> h.data("user_1/workunits").exists(), "the cache to be filled");
    name = Harness.match(h.getWorkUnit(1), "name=(\\S+)");
  }

  @After
  public void stop() throws Exception {
    h.stop();
  }

  @Test
  public void uploadedResultIsStoredAndQueued() throws Exception {
    h.stopStub();
    String reply = h.sendResult(1, name);
    // The reply has status 0 and the user info block, which counts one result.
    assertTrue(reply, reply.startsWith("status=0") && reply.contains("type=user info\nid=1\n"));
    assertTrue(reply, reply.contains("nresults=1"));
    // The stored file keeps the uploaded body from type=result through the data lines.
    String stored = Harness.read(h.data("user_1/results/result." + name));
    assertTrue(stored, stored.startsWith("type=result\nname=" + name) && stored.contains("gaussian=3.5 4.5"));
    assertTrue(h.get("/users/1/index.html").contains("1 Queued Results"));

    // the same result again
    assertTrue(h.sendResult(1, name).startsWith("status=-66"));
  }

  @Test
  public void queuedResultIsSubmittedAndLogged() throws Exception {
    h.sendResult(1, name);
    // A sent result is moved into the sent folder.
    Harness.waitFor(() -> h.data("user_1/results/sent/result." + name).exists(), "the result to be sent");
    // a result for a unit that was not handed out here brings the unit's info lines with it
    h.post(Harness.header("send_result_get_user_stats", 1, h.key(1), null)
        + Harness.result("other.wu").replace("tape_version=3.25", "tape_version=1.15"));
    Harness.waitFor(() -> h.data("user_1/results/sent/result.other.wu").exists(), "the other result to be sent");
    assertTrue(h.stubLog().contains("send_result_get_user_stats a@x.org: " + name + " (1 results)"));
    assertFalse(h.data("user_1/results/result." + name).exists());
    String history = Harness.read(h.data("user_1/history.jsd"));
    // The history opens with a workunit line for the unit, logged before the result line that
    // refers to it.
    assertTrue(history, history.startsWith("workunit," + name + ",127.0.0.1,"));
    // The result line carries the name, machine address and the cpu_time of 3725.5 from
    // Harness.result.
    assertTrue(history, history.contains("\nresult," + name + ",127.0.0.1,3725.5,"));

    // Slashes in today's date are URL-encoded as %2F so that the date fits in the query string.
    String today = Formatter.inputDate(new Date()).replace("/", "%2F");
    String view = h.get("/users/1/history/view.html?from=" + today + "&to=" + today);
    // The number in the link is what the history page for that result is addressed by.
    String pointer = Harness.match(view, "<a href=\"(\\d+)/\">" + name.replace(".", "\\.") + "</a>");
    // 3725.5 seconds is 1 hour, 2 minutes and 5.5 seconds, shown as 01:02:05.
    assertTrue(view, view.contains("01:02:05"));
    // Both results carry a cpu_time of 3725.5, so their average is also 01:02:05.
    assertTrue(h.get("/users/1/stats.html").contains("Average CPU time per work unit : 01:02:05"));
    assertTrue(h.get("/users/1/history/" + pointer + "/").contains("Work Unit Information for " + name));
    pointer = Harness.match(view, "<a href=\"(\\d+)/\">other\\.wu</a>");
    // The value 1.15 can only come from the info lines of this result's own header, since this
    // unit was not handed out here.
    assertTrue(h.get("/users/1/history/" + pointer + "/").contains("bgcolor=skyblue>1.15</td>"));
    // A from value that does not parse as a date gets an error page.
    assertTrue(h.get("/users/1/history/view.html?from=soon&to=" + today).contains("Invalid date entered"));
  }
}
