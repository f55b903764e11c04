package galmelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Handing out work units from the cache, passing them through, VLAR routing. */
public class WorkUnitJobsTest {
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

  @Test
  public void waitingUnitIsHandedOut() throws Exception {
    h.start("CacheSize a@x.org 1\n");
    Harness.waitFor(() -> h.data("user_1/workunits").exists(), "the cache to be filled");
    // The cache holds one unit, so the folder's first entry is its file, and cutting off
    // work_unit. leaves the unit name.
    String name = h.data("user_1/workunits").list()[0].substring("work_unit.".length());

    String reply = h.getWorkUnit(1);
    assertTrue(reply, reply.startsWith("status=0") && reply.contains("type=work unit"));
    assertEquals(name, Harness.match(reply, "name=(\\S+)"));
    // The flag is written in the background, hence the wait, and it holds the client's address.
    Harness.waitFor(() -> h.data("user_1/workunits/processing." + name).exists(), "the flag");
    assertEquals("127.0.0.1", Harness.read(h.data("user_1/workunits/processing." + name)));
    String page = h.get("/users/1/index.html");
    assertTrue(page, page.contains("1 Active WorkUnits") && page.contains(name));

    // requests naming users not known (yet) are refused while those users are looked up
    assertTrue(h.post(Harness.header("get_work_unit", 77, "1", null) + "data_class=0\n").startsWith("status=-33"));
    // Neither 77 nor 78 is a stored user, so both are answered with status=-33. The wait checks
    // that the stub got the lookup for 78 and answered unknown.
    assertTrue(h.post(Harness.header("get_work_unit", 78, "1", null) + "data_class=0\n").startsWith("status=-33"));
    Harness.waitFor(() -> h.stubLog().contains("lookup_user_name id 78: unknown"), "the lookup by id");
  }

  @Test
  public void emptyCachePassesRequestsThrough() throws Exception {
    // a gets -1 and the default is 0, so a has no cache, while b gets a cache of one.
    h.start("DefaultCacheSize 0\nCacheSize a@x.org -1\nCacheSize b@x.org 1\n");
    Harness.waitFor(() -> h.data("user_2/workunits").exists(), "user 2's cache");

    // no cache: a pass-through unit, kept as a flag only
    String name = Harness.match(h.getWorkUnit(1), "name=(\\S+)");
    // (PT) marks a pass-through unit on the user page.
    Harness.waitFor(() -> h.get("/users/1/index.html").contains("(PT)"), "the pass-through unit");
    assertTrue(h.get("/users/1/index.html").contains(name));
    assertTrue(h.data("user_1/workunits/processing." + name).exists());
    assertTrue(!h.data("user_1/workunits/work_unit." + name).exists());

    // a cache that is used up: the unit is stored while it is passed on
    h.getWorkUnit(2);
    String second = Harness.match(h.getWorkUnit(2), "name=(\\S+)");
    // The name shows in the stub's log, so this unit was fetched from the stub during the request.
    assertTrue(h.stubLog().contains(second));
    Harness.waitFor(() -> h.data("user_2/workunits/work_unit." + second).exists()
        && h.data("user_2/workunits/processing." + second).exists(), "the stored copy, marked as processing");
    // Both of b's units now count as active: the cached one and the stored pass-through copy.
    assertTrue(h.get("/users/2/index.html").contains("2 Active WorkUnits"));
  }

  @Test
  public void clientsAreServedAtTheSameTime() throws Exception {
    h.start("CacheSize a@x.org 30\n");
    Harness.waitFor(() -> h.data("user_1/workunits").exists() && h.data("user_1/workunits").list().length == 30, "30 units");
    Thread[] clients = new Thread[3];
    // A one-element array lets the lambdas change a shared count. Synchronizing on it keeps the
    // three threads' increments from being lost.
    int[] served = new int[1];
    for (int t = 0; t < clients.length; t++) {
      clients[t] = new Thread(() -> {
        for (int i = 0; i < 10; i++) {
          try {
            if (h.getWorkUnit(1).startsWith("status=0")) {
              synchronized (served) {
                served[0]++;
              }
            }
          } catch (Exception e) {
            // A failed request ends that thread early, leaving the count short of 30.
            return;
          }
        }
      });
      clients[t].start();
    }
    for (int t = 0; t < clients.length; t++) clients[t].join();
    // 3 threads of 10 requests each make 30, the same as the units cached, so every request has to
    // be served.
    assertEquals(30, served[0]);
  }

  private boolean vlar(String reply) {
    // A unit counts as VLAR when its angle_range is at most 0.225; 0.4, for example, is not.
    return Double.parseDouble(Harness.match(reply, "angle_range=(\\S+)")) <= 0.225;
  }

  private String fetch(String system) throws Exception {
    return h.post(Harness.header("get_work_unit", 1, h.key(1), system) + "data_class=0\n");
  }

  @Test
  public void vlarUnitsGoToSuitableSystems() throws Exception {
    h.write("security.jsd", "SuperAdmin Machine 127.0.0.1\n");
    // Only Linux is a suitable system, so Windows 95 clients must not receive VLAR units.
    h.start("VLARR_Enabled yes\nVLARR_SuitableSystem Linux\nCacheSize a@x.org 4\n");
    Harness.waitFor(() -> h.data("user_1/workunits").exists() && h.data("user_1/workunits").list().length == 4, "4 units");
    // Routing must also be switched on for the user, here through the edit page.
    assertTrue(h.get("/users/1/edit_post.html?cache_size=4&vlarr=on").contains("VLAR routing is now enabled"));

    // the stand-in's units alternate: non-VLAR, VLAR, non-VLAR, VLAR
    assertTrue(!vlar(fetch("Windows 95: 4.10")));
    assertTrue(!vlar(fetch("Windows 95: 4.10")));
    // Trace: Windows gets the 1st unit, skips the 2nd (VLAR) and gets the 3rd, so the Linux fetch
    // gets a VLAR unit.
    assertTrue(vlar(fetch("Linux")));
  }
}
