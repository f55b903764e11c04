package galmelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** galmeLin starts on a good config and stops with status 1 on a bad one. */
public class StartTest {
  private Harness h;

  @After
  public void stop() throws Exception {
    h.stop();
  }

  private void refused(String conf, String reason) throws Exception {
    h.launch(conf);
    assertEquals(1, h.exitCode());
    assertTrue(h.log(), h.log().contains(reason));
  }

  @Test
  public void startsOnlyOnAGoodConfig() throws Exception {
    h = new Harness();
    String port = "LocalPort " + h.port + "\n";
    refused("SetiHostPort 5517\n" + port + "DataPath data\n", "SetiHost parameter not set");
    refused("SetiHost localhost\nDataPath data\n", "LocalPort parameter not set");
    refused("SetiHost localhost\n" + port, "DataPath parameter not set");
    refused("SetiHost localhost\n" + port + "DataPath data\nCacheSise a@b.c 1\n",
        "Invalid configuration parameter - CacheSise");
    // the harmless mistake: a DataPath folder that was never made
    refused("SetiHost localhost\n" + port + "DataPath nowhere\n", "Directory 'nowhere' does not exist");

    h.startStub();
    h.start("");
    assertTrue(h.get("/").startsWith("HTTP/1.0 200"));
  }
}
