package galmelin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Connect windows, and reaching Berkeley through a proxy. */
public class ConnectionJobsTest {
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
  public void closedWindowHoldsJobsUntilAKick() throws Exception {
    h.startStub("a@x.org");
    h.write("security.jsd", "SuperAdmin Machine 127.0.0.1\n");
    SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
    long hour = 3600000L;
    // The window opens two hours from now and closes an hour later, so the current time is outside
    // it even when the hours wrap past midnight, for example 22:30 giving 00:30 to 01:30.
    String from = hhmm.format(new Date(System.currentTimeMillis() + 2 * hour));
    String to = hhmm.format(new Date(System.currentTimeMillis() + 3 * hour));
    h.start("ConnectBetween " + from + " " + to + "\nCacheSize a@x.org 1\n");
    Harness.waitFor(() -> h.get("/server.html").contains("waiting for the next connect window"), "the wait");
    Thread.sleep(1000);
    assertFalse(h.stubLog().contains("lookup_user_name"));

    // The kick page reports that it is outside a connect window, yet the lookup still runs, as the
    // info.jsd wait shows.
    assertTrue(h.get("/kick.html").contains("outside a connect window"));
    Harness.waitFor(() -> h.data("user_1/info.jsd").exists(), "the lookup after the kick");
  }

  @Test
  public void jobsRunThroughAProxyWithItsLogin() throws Exception {
    h.startStub("--proxy-login", "proxyuser:pw", "a@x.org");
    String proxy = "ProxyServer localhost\nProxyPort " + h.stub_port + "\nCacheSize a@x.org 1\n";
    h.start(proxy + "ProxyLogin proxyuser wrong\n");
    Harness.waitFor(() -> h.stubLog().contains("proxy login refused"), "the refusal");
    // The refused proxy login means no lookup succeeded, so no folder for user 1 was written.
    assertFalse(h.data("user_1").exists());

    h.stopDoor();
    h.start(proxy + "ProxyLogin proxyuser pw\n");
    Harness.waitFor(() -> h.data("user_1/workunits").exists(), "the lookup and cache fill");
  }
}
