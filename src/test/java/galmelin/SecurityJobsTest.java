package galmelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The security file decides who is served and who administers. */
public class SecurityJobsTest {
  /**
   * Built anew before each test and stopped after it, so no server or stub outlives a test.
   */
  private Harness h;

  @Before
  public void stub() throws Exception {
    h = new Harness();
    // The tests read user_1 as a and user_2 as b.
    h.startStub("a@x.org", "b@x.org");
  }

  @After
  public void stop() throws Exception {
    h.stop();
  }

  private String fetch(int id) throws Exception {
    return h.getWorkUnit(id);
  }

  private void restartWith(String security) throws Exception {
    // The file is written before the restart, so the restarted server runs under the new rules.
    h.write("security.jsd", security);
    h.restart();
  }

  @Test
  public void usersAndMachinesArePermittedOrBanned() throws Exception {
    h.write("security.jsd", "SecurityMode closed\nPermitUser a@x.org\nPermitMachine 127.0.0.1\n");
    h.start("CacheSize b@x.org 1\n");
    // Waits until both accounts are stored, so the fetches below test the permit rules and not a
    // lookup still under way.
    Harness.waitFor(() -> h.data("user_1/workunits").exists() && h.data("user_2/info.jsd").exists(),
        "both users, and a's cache");
    assertTrue(fetch(1).startsWith("status=0"));
    // b appears in no PermitUser line, so under closed mode its fetch gets status=-33.
    assertTrue(fetch(2).startsWith("status=-33"));
    String list = h.get("/users/index.html");
    // b is stored but left out of the users listing.
    assertTrue(list, list.contains("<td>a</td>") && !list.contains("<td>b</td>"));

    // This file has no SecurityMode line, and the results swap: a is banned and b is now served.
    restartWith("BanUser a@x.org\n");
    assertTrue(fetch(1).startsWith("status=-33"));
    assertTrue(fetch(2).startsWith("status=0"));

    restartWith("BanMachine 127.0.0.1\n");
    // A machine ban gives no reply at all, even for b, which no user rule holds back.
    assertEquals("", fetch(2));

    restartWith("BanSubnet 127.0.0.0 255.0.0.0\n");
    assertEquals("", fetch(2));

    // closed, but this machine is not permitted
    restartWith("SecurityMode closed\nPermitUser b@x.org\n");
    assertEquals("", fetch(2));
  }

  /** On a fresh DataPath the accounts named by CacheSize lines are still being looked up. */
  @Test
  public void aPermitHoldsOnTheFirstStartForAnAccountBeingLookedUp() throws Exception {
    // PermitAnyMachine leaves the user permit as the only closed-mode rule the fetch must pass.
    h.write("security.jsd", "SecurityMode closed\nPermitUser a@x.org\nPermitAnyMachine\n");
    h.start("CacheSize a@x.org 1\n");
    Harness.waitFor(() -> h.data("user_1/workunits").exists(), "a's cache");
    assertTrue(fetch(1).startsWith("status=0"));
  }

  @Test
  public void aBanHoldsOnTheFirstStartForAnAccountBeingLookedUp() throws Exception {
    h.write("security.jsd", "SecurityMode open\nBanUser b@x.org\n");
    h.start("CacheSize a@x.org 1\nCacheSize b@x.org 1\n");
    Harness.waitFor(() -> h.data("user_1/workunits").exists(), "a's cache");
    // b's ban applies while b is still being looked up on this first start, and no cache folder is
    // made for b.
    assertTrue(fetch(2).startsWith("status=-33"));
    assertFalse(h.data("user_2/workunits").exists());
  }

  @Test
  public void adminPagesAnswerOnlyAdministrators() throws Exception {
    h.start("");
    // With no SuperAdmin line, the config and kick pages answer 404 while the server page stays
    // public.
    assertTrue(h.get("/config.html").startsWith("HTTP/1.0 404"));
    assertTrue(h.get("/kick.html").startsWith("HTTP/1.0 404"));
    assertTrue(h.get("/server.html").startsWith("HTTP/1.0 200"));

    restartWith("SuperAdmin Account boss secret\n");
    String challenge = h.get("/login.html");
    assertTrue(challenge, challenge.startsWith("HTTP/1.0 401")
        && challenge.contains("WWW-Authenticate: Basic realm=\"galmeLin\""));
    assertTrue(h.get("/login.html", "boss:wrong").startsWith("HTTP/1.0 401"));
    assertTrue(h.get("/login.html", "boss:secret").contains("You are logged in as SuperAdmin"));
    assertTrue(h.get("/config.html", "boss:secret").startsWith("HTTP/1.0 200"));
    // Credentials go with each request, so without them the config page is refused again.
    assertFalse(h.get("/config.html").startsWith("HTTP/1.0 200"));
  }
}
