/*
 * Builds a temporary data directory with two stored accounts before each test, loads them through
 * UserBase and checks SecurityManager's decisions. It covers bans and permits for accounts and for
 * addresses and subnets, in the default open mode and after setModeClosed, and which administrator
 * lookupAdmin gives for a machine and a Basic login.
 */
package galmelin.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;

import galmelin.http.HTTPIncomingRequest;
import galmelin.jobs.JobQueue;
import galmelin.jsd.Config;
import galmelin.userbase.User;
import galmelin.userbase.UserBase;

/** SecurityManager's permits and bans, and the order of AdminList. */
public class SecurityManagerTest {
  private SecurityManager sec;
  private JobQueue jobs = new JobQueue();
  private User c, d;

  private static InetAddress ip(String s) throws Exception {
    return InetAddress.getByName(s);
  }

  /**
   * Writes an account's info.jsd under user_<id>, with key 1 and the address used also as the
   * name.
   */
  private static void store(File data, int id, String email) throws Exception {
    File dir = new File(data, "user_" + id);
    dir.mkdir();
    Files.write(new File(dir, "info.jsd").toPath(), ("type=user info\nid=" + id + "\nkey=1\nemail_addr=" + email
        + "\nname=" + email + "\n").getBytes());
  }

  @Before
  public void users() throws Exception {
    File data = Files.createTempDirectory("galmelin").toFile();
    store(data, 5, "c@x.org");
    store(data, 6, "d@x.org");
    // Config.data_path is a static field, so this setting is shared, and each run of this method
    // replaces it with the new directory.
    Config.data_path = data.getPath();
    UserBase users = new UserBase(jobs);
    c = users.lookup(5);
    d = users.lookup(6);
    sec = new SecurityManager(users, jobs);
  }

  @Test
  public void usersArePermittedOrBanned() {
    sec.banUser("c@x.org");
    assertFalse(sec.allowUser(c));
    assertTrue(sec.allowUser(d));
    // In open mode an account passes unless banned, but a User built from an address alone, never
    // stored, is refused.
    assertFalse(sec.allowUser(new User("new@x.org")));

    sec.setModeClosed();
    // Closed mode lets through only permitted accounts: d, once permitted, passes, and c stays
    // out.
    sec.permitUser("d@x.org");
    assertTrue(sec.allowUser(d));
    assertFalse(sec.allowUser(c));
    // a ban undoes every permit, even one given twice
    sec.permitUser("c@x.org");
    sec.permitUser("c@x.org");
    sec.banUser("c@x.org");
    assertFalse(sec.allowUser(c));
    // an unknown account is looked up so that it can be matched later
    sec.permitUser("e@x.org");
    // The lookup shows up as a job on the JobQueue that UserBase and SecurityManager share.
    assertFalse(jobs.isEmpty());
  }

  @Test
  public void machinesArePermittedOrBanned() throws Exception {
    // In open mode a single permitted address inside a banned subnet still passes, other addresses
    // there are refused, and addresses under no ban pass.
    sec.banSubnet("10.1.0.0", "255.255.0.0");
    sec.permitIP("10.1.2.3");
    assertTrue(sec.allowIP(ip("10.1.2.3")));
    assertFalse(sec.allowIP(ip("10.1.2.4")));
    assertTrue(sec.allowIP(ip("10.2.0.1")));

    sec.setModeClosed();
    sec.permitSubnet("10.3.0.0", "255.255.0.0");
    // In closed mode a banned address wins over its permitted subnet, and addresses in no
    // permitted subnet are refused.
    sec.banIP("10.3.0.9");
    assertTrue(sec.allowIP(ip("10.3.0.1")));
    assertFalse(sec.allowIP(ip("10.3.0.9")));
    assertFalse(sec.allowIP(ip("10.2.0.1")));
  }

  private static HTTPIncomingRequest request(String login) throws Exception {
    // Builds a bare GET request, with an Authorization header carrying user:password in Base64
    // when a login is given.
    String auth = login == null ? "" : "Authorization: Basic " + Base64.getEncoder().encodeToString(login.getBytes()) + "\r\n";
    return new HTTPIncomingRequest(new ByteArrayInputStream(("GET / HTTP/1.0\r\n" + auth + "\r\n").getBytes()));
  }

  @Test
  public void adminsAreFoundInOrderOfPrecedence() throws Exception {
    InetAddress here = ip("10.0.0.1");
    assertEquals("Guest", sec.lookupAdmin(here, request(null)).toString());

    sec.addUserAdministrator("c@x.org", new AdminSpec(here));
    sec.addSuperAdministrator(new AdminSpec("boss", "secret"));
    Administrator plain = sec.lookupAdmin(here, request(null));
    assertEquals("c@x.org", plain.toString());
    assertTrue(plain.canAdmin(c));
    assertFalse(plain.canAdmin(d));
    // An account admin bound to this machine may manage only its own account, c, and canQuit is
    // false.
    assertFalse(plain.canQuit());

    // an admin that needs a login comes after those that need none: from this machine a login
    // changes nothing, from another one it is checked
    assertEquals("c@x.org", sec.lookupAdmin(here, request("boss:secret")).toString());
    InetAddress there = ip("10.0.0.2");
    assertEquals("SuperAdmin", sec.lookupAdmin(there, request("boss:secret")).toString());
    // A wrong password, or no login at all, from another machine gives an admin whose
    // authoriseHeader rejects that request.
    assertFalse(sec.lookupAdmin(there, request("boss:guess")).authoriseHeader(request("boss:guess")));
    assertFalse(sec.lookupAdmin(there, request(null)).authoriseHeader(request(null)));

    // an account admin with no spec is not bound to a machine or a login
    sec.addUserAdministrator("d@x.org", null);
    assertEquals("d@x.org", sec.lookupAdmin(there, request("boss:guess")).toString());

    // a super admin that needs no login comes first
    sec.addSuperAdministrator(new AdminSpec(here));
    assertTrue(sec.lookupAdmin(here, request(null)).canQuit());
  }
}
