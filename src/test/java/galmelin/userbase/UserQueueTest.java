/*
 * Builds a User over a temporary FileTree and registers hand-made work units dated whole days
 * after now. It then checks the order in which dequeueWorkUnit hands them out, to a client with no
 * request header and to one whose header marks it unsuitable. It also checks how checkCacheLevels,
 * jobFailed and setCacheSize decide whether another WorkUnitRequest is due.
 */
package galmelin.userbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import galmelin.filebase.FileTree;
import galmelin.http.SETIRequestHeader;
import galmelin.jobs.BerkeleyJob;
import galmelin.jobs.WorkUnitRequest;
import galmelin.jsd.Config;
import galmelin.userbase.wus.CachedWorkUnit;

/** User's waiting queue (date order, VLAR shift) and its cache counting. */
public class UserQueueTest {
  private static final long DAY = 86400000L;
  private FileTree store;
  private User user;
  private final long now = System.currentTimeMillis();
  private final Client suitable = new Client(InetAddress.getLoopbackAddress());
  private Client unsuitable;

  @Before
  public void store() throws IOException {
    File data = Files.createTempDirectory("galmelin").toFile();
    new File(data, "user_0").mkdir();
    Config.data_path = data.getPath();
    store = new FileTree();
    user = new User("a@x.org", 10);
    // a client whose system is not a VLARR_SuitableSystem
    unsuitable = new Client(InetAddress.getLoopbackAddress(), new SETIRequestHeader(user, "get_work_unit"));
  }

  /**
   * Units named vlar carry angle 0.1 or 0.2 and the others 0.5; day dates the unit that many days
   * after now.
   */
  private void unit(String name, double angle, int day) throws IOException {
    String text = "type=work unit\ntask=seti\nversion=3\nname=" + name + "\nend_header\nangle_range=" + angle
        + "\ntape_version=3.25\n";
    user.registerWorkUnit(new CachedWorkUnit(store, user, new ByteArrayInputStream(text.getBytes()),
        new Date(now + day * DAY)));
  }

  private String next(Client c) throws IOException {
    return user.dequeueWorkUnit(c).dataName();
  }

  @Test
  public void waitingUnitsLeaveInDateOrderShiftedForVlar() throws IOException {
    Config.vlarr_enabled = true;
    unit("rar3", 0.5, 3);
    unit("vlar0", 0.1, 0);
    unit("rar1", 0.5, 1);
    unit("vlar2", 0.2, 2);
    unit("rar0", 0.5, 0);
    // routing off for this user: plain date order, VLAR first on a tie
    assertEquals("vlar0", next(unsuitable));
    user.setVLARREnabled(true);
    // an unsuitable client sees VLAR units two days later than they came
    assertEquals("rar0", next(unsuitable));
    assertEquals("rar1", next(unsuitable));
    // a suitable one sees them two days earlier
    assertEquals("vlar2", next(suitable));
    assertEquals("rar3", next(suitable));
    try {
      next(suitable);
      fail("an empty queue hands out a unit");
    } catch (IOException e) {
      // All five units have been handed out, yet all five still count as active.
      assertEquals(5, user.countActiveWUs());
    }
  }

  @Test
  public void requestsInFlightCountTowardsTheCache() throws IOException {
    user.setCacheSize(2);
    unit("rar0", 0.5, 0);
    BerkeleyJob first = user.checkCacheLevels();
    assertTrue(first instanceof WorkUnitRequest);
    // With a cache of 2 and one unit held, the first request fills the gap; while it is in flight
    // no second one is made, yet the cache is not full.
    assertNull(user.checkCacheLevels());
    assertFalse(user.cacheFull());
    // jobFailed takes the request out of the count, so a new one is made.
    user.jobFailed((WorkUnitRequest) first);
    assertTrue(user.checkCacheLevels() instanceof WorkUnitRequest);

    // the default size is DefaultCacheSize, and 0 means no cache
    Config.default_cache_size = 0;
    user.setCacheSize(User.DEFAULTCACHESIZE);
    assertTrue(user.noCache());
    assertTrue(user.cacheFull());
  }
}
