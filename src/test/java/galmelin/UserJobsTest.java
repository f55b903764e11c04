package galmelin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import galmelin.jsd.Formatter;

/** Users looked up, caches filled, clients' lookups, a restart. */
public class UserJobsTest {
  private Harness h;

  @Before
  public void stub() throws Exception {
    h = new Harness();
    h.startStub("a@x.org", "b@x.org");
  }

  @After
  public void stop() throws Exception {
    h.stop();
  }

  private int units(int id) {
    // Only work_unit.* files are counted, so processing.* flags in the same folder are ignored.
    // list returns null while the folder does not exist, which counts as 0.
    String[] names = h.data("user_" + id + "/workunits").list((d, n) -> n.startsWith("work_unit."));
    return names == null ? 0 : names.length;
  }

  @Test
  public void cacheSizeLineLooksTheUserUp() throws Exception {
    h.start("CacheSize a@x.org 1\nCacheSize nobody@x.org 1\n");
    Harness.waitFor(() -> h.data("user_1/config.jsd").exists(), "user 1 to be stored");
    assertTrue(Harness.read(h.data("user_1/info.jsd")).contains("email_addr=a@x.org"));
    assertTrue(Harness.read(h.data("user_1/config.jsd")).contains("cache_size=1"));
    assertTrue(h.get("/users/index.html").contains("<td>a</td>"));
    // an address the stand-in does not know ends as a failed lookup, and nothing is stored
    Harness.waitFor(() -> h.log().contains("When requesting user info, Berkeley rejected"), "the failed lookup");
    assertArrayEquals(new String[] {"user_1"}, h.data("").list());
  }

  @Test
  public void cacheIsFilledToItsSize() throws Exception {
    h.start("CacheSize a@x.org 3\n");
    Harness.waitFor(() -> units(1) == 3, "3 work units");
    // The pause gives the filler time to overshoot; the count must still be 3 afterwards, so the
    // fill stops at the size and does not just reach it.
    Thread.sleep(500);
    assertEquals(3, units(1));
    assertTrue(h.get("/users/1/index.html").contains("3 Waiting WorkUnits"));
  }

  @Test
  public void clientsLookUpUsers() throws Exception {
    // A cache size of 0 still stores the user, so the lookups below have an account to find.
    h.start("CacheSize a@x.org 0\n");
    Harness.waitFor(() -> h.data("user_1/info.jsd").exists(), "user 1");
    String head = Harness.header("lookup_user_name", 0, "0", null);
    String reply = h.post(head + "email_addr=a@x.org\n");
    assertTrue(reply, reply.startsWith("status=0") && reply.contains("type=user info\nid=1\n"));
    // The same account is found by id, and the reply carries its address.
    assertTrue(h.post(head + "id=1\n").contains("email_addr=a@x.org"));

    // an unknown address is refused and looked up at Berkeley, then answered
    assertTrue(h.post(head + "email_addr=b@x.org\n").startsWith("status=-33"));
    Harness.waitFor(() -> h.data("user_2/info.jsd").exists(), "user 2 to be looked up");
    assertTrue(h.post(head + "email_addr=b@x.org\n").contains("id=2\n"));

    // neither an id nor an address: no reply
    assertEquals("", h.post(head + "name=b\n"));
    assertTrue(h.log().contains("no id or email_addr"));
  }

  @Test
  public void restartFindsEverythingAgain() throws Exception {
    h.start("CacheSize a@x.org 3\n");
    Harness.waitFor(() -> units(1) == 3, "3 work units");
    // done is handed out and its result sent, and it must later show in today's history.
    String done = Harness.match(h.getWorkUnit(1), "name=(\\S+)");
    h.sendResult(1, done);
    Harness.waitFor(() -> h.stubLog().contains(done), "the result to be sent");
    // The result frees a slot, so the cache is filled back to 3.
    Harness.waitFor(() -> units(1) == 3, "the cache to be filled again");
    String active = Harness.match(h.getWorkUnit(1), "name=(\\S+)");
    // With the stub stopped, the result sent for queued cannot go on and has to stay queued.
    h.stopStub();
    String queued = Harness.match(h.getWorkUnit(1), "name=(\\S+)");
    h.sendResult(1, queued);

    // Of the three cached units, one is active, one has a queued result and one still waits. The
    // restart must find each of them again from disk.
    h.restart();
    String page = h.get("/users/1/index.html");
    assertTrue(page, page.contains("1 Active WorkUnits") && page.contains(active));
    assertTrue(page, page.contains("1 Waiting WorkUnits"));
    assertTrue(page, page.contains("1 Queued Results") && page.contains(queued));
    // The date is in the form the history page takes, with its slashes encoded as %2F for the
    // query string.
    String today = Formatter.inputDate(new java.util.Date()).replace("/", "%2F");
    assertTrue(h.get("/users/1/history/view.html?from=" + today + "&to=" + today).contains(done));
    // Once it has been sent, done's result file is gone from the results folder.
    assertFalse(new File(h.data("user_1/results"), "result." + done).exists());
  }
}
