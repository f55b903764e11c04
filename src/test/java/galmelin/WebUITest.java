/*
 * Walks the admin web UI in one session. The session covers the configuration, server and kick
 * pages, user lookup and editing, restoring and deleting a single unit, and finally the exit page.
 * page() requires each answer to be a 200 that contains the given text. Changes are also checked
 * in the files under the data path.
 */
package galmelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The admin web UI on galmeLin's port. */
public class WebUITest {
  private Harness h;

  @After
  public void stop() throws Exception {
    h.stop();
  }

  private void page(String path, String text) throws Exception {
    String page = h.get(path);
    // The page goes into the failure message, so a failure shows what came back.
    assertTrue(path + ": " + page, page.startsWith("HTTP/1.0 200") && page.contains(text));
  }

  @Test
  public void pagesShowAndChangeTheCache() throws Exception {
    h = new Harness();
    h.startStub("a@x.org", "b@x.org");
    // Granting admin by machine admits every request from this host, so page() needs no
    // credentials.
    h.write("security.jsd", "SuperAdmin Machine 127.0.0.1\n");
    h.start("CacheSize a@x.org 2\n");
    // Waiting for two waiting units means the lookup and the cache fill are done before any page
    // is read.
    Harness.waitFor(() -> h.get("/users/1/index.html").contains("2 Waiting WorkUnits"), "the cache");

    page("/config.html", "Data directory</td><td bgcolor=skyblue>data</td>");
    page("/server.html", "Connection Status");
    page("/kick.html", "Ouch!");
    page("/users/lookup.html", "<form action=\"/users/lookup_post.html\">");
    page("/users/lookup_post.html?email_addr=b%40x.org&cache_size=1", "A lookup has been requested for b@x.org");
    Harness.waitFor(() -> h.data("user_2/config.jsd").exists(), "user 2");
    assertTrue(Harness.read(h.data("user_2/config.jsd")).contains("cache_size=1"));
    // an encoded & or + stays in its value, and a + is a space
    page("/users/lookup_post.html?email_addr=ann+%26+bob%2Bseti%40x.org&cache_size=1",
        "A lookup has been requested for ann &amp; bob+seti@x.org");
    page("/users/lookup_post.html?email_addr=a%40x.org&cache_size=1", "User 'a@x.org' is already known");
    // many is not a number, so the page refuses it instead of starting a lookup.
    page("/users/lookup_post.html?email_addr=c%40x.org&cache_size=many", "not provide a valid number");

    page("/users/1/edit.html", "name=\"cache_size\" size=4 value=\"2\"");
    page("/users/1/edit_post.html?cache_size=3", "Cache size is now 3");
    assertTrue(Harness.read(h.data("user_1/config.jsd")).contains("cache_size=3"));
    // Raising the size from 2 to 3 makes the filler fetch one more unit.
    Harness.waitFor(() -> h.data("user_1/workunits").list().length == 3, "the third unit");
    page("/users/1/edit_post.html?cache_size=lots", "You did not provide a valid number");

    // Handing a unit out marks it as processing, which restore then undoes.
    String name = Harness.match(h.getWorkUnit(1), "name=(\\S+)");
    page("/users/1/" + name + "/", "Work Unit Information for " + name);
    // Restore removes the processing flag and puts the unit back on the waiting queue.
    page("/users/1/" + name + "/restore.html", "has been replaced on the waiting queue");
    assertFalse(h.data("user_1/workunits/processing." + name).exists());
    // Delete removes the unit file itself.
    page("/users/1/" + name + "/delete.html", "has been deleted");
    assertFalse(h.data("user_1/workunits/work_unit." + name).exists());
    assertTrue(h.get("/users/1/nothing.html").startsWith("HTTP/1.0 404"));

    page("/exit.html", "galmeLin will exit");
    // Going through the exit page ends the process with status 0.
    assertEquals(0, h.exitCode());
    assertTrue(h.log().contains("exiting at user request"));
  }
}
