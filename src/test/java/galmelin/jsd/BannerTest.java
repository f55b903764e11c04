/*
 * Drives the AWT banner window and the user windows it opens. The setup loads config from a
 * written jsd.conf, scans the security file into a UserBase, and builds JobManager and Banner on
 * the shared JobQueue. Helpers walk component trees to find windows by title or label, buttons by
 * label and text fields by position. Buttons are clicked by calling their action listeners
 * directly. The test edits a cache size, tries bad and good lookups, kicks, and asks to exit
 * through the button and through the close box.
 */
package galmelin.jsd;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Label;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import galmelin.Harness;
import galmelin.jobs.JobManager;
import galmelin.jobs.JobQueue;
import galmelin.userbase.UserBase;
import galmelin.wi.Banner;

/** The banner window and the windows it opens, built as SetiDoor builds them. */
public class BannerTest {
  private Harness h;

  @After
  public void stop() throws Exception {
    h.stop();
  }

  @SuppressWarnings("unchecked")
  private static void components(Container c, Vector all) {
    for (Component k : c.getComponents()) {
      all.addElement(k);
      if (k instanceof Container) components((Container) k, all);
    }
  }

  @SuppressWarnings("unchecked")
  private static Vector components(Container c) {
    Vector all = new Vector();
    components(c, all);
    return all;
  }

  /** The showing window that has this title, or that shows a label with this text. */
  private static Frame window(String text) throws Exception {
    // Repeated under waitFor until a showing frame matches; a later match overwrites an earlier
    // one, so the last matching frame wins.
    Frame[] found = new Frame[1];
    Harness.waitFor(() -> {
      for (Frame f : Frame.getFrames()) {
        // Hidden frames are skipped, so a closed window with the same title is not found again.
        if (!f.isShowing()) continue;
        if (text.equals(f.getTitle())) found[0] = f;
        for (Object k : components(f)) {
          if (k instanceof Label && ((Label) k).getText().equals(text)) found[0] = f;
        }
      }
      return found[0] != null;
    }, "a window with " + text);
    return found[0];
  }

  private static Button button(Container c, String label) {
    for (Object k : components(c)) {
      if (k instanceof Button && ((Button) k).getLabel().equals(label)) return (Button) k;
    }
    throw new AssertionError("no button " + label);
  }

  private static void click(Container c, String label) {
    Button b = button(c, label);
    // The listeners run on this thread, so the action has finished when click returns.
    for (ActionListener l : b.getActionListeners()) l.actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, label));
  }

  private static TextField field(Container c, int index) {
    int i = 0;
    for (Object k : components(c)) {
      // i counts only text fields, so index 0 is the first field in tree order.
      if (k instanceof TextField && i++ == index) return (TextField) k;
    }
    throw new AssertionError("no text field " + index);
  }

  private static String log(Frame banner) {
    for (Object k : components(banner)) {
      if (k instanceof TextArea) return ((TextArea) k).getText();
    }
    return "";
  }

  @Test
  public void bannerWindowsManageUsers() throws Exception {
    h = new Harness();
    h.startStub("a@x.org", "b@x.org");
    // An empty security file sets no rules.
    h.write("security.jsd", "");
    h.write("jsd.conf", "SetiHost localhost\nSetiHostPort " + h.stub_port + "\nLocalPort " + h.port
        + "\nDataPath " + h.data("").getPath() + "\nSecuritySpec " + new File(h.dir, "security.jsd")
        + "\nShowBanner yes\nCacheSize a@x.org 1\n");
    // The config is loaded before the UserBase is built and the security file is scanned into it,
    // and checkSecurity runs before the JobManager exists.
    Config.load(new File(h.dir, "jsd.conf").getPath());
    JobQueue q = new JobQueue();
    UserBase ub = new UserBase(q);
    Config.scanSecurityFile(ub, q);
    ub.checkSecurity();
    JobManager jobman = new JobManager(q, ub);
    Banner b = new Banner(jobman, ub);
    // run is called on the test thread, and bannerOpen then ties the log to this banner before the
    // jobs start.
    b.run();
    ActivityLog.bannerOpen(b);
    Frame banner = window("galmeLin");
    jobman.start();
    Harness.waitFor(() -> h.data("user_1/config.jsd").exists(), "user a");

    click(banner, "Users");
    Frame users = window("Known users");
    Harness.waitFor(() -> field(users, 0).getText().equals("a@x.org"), "a listed");
    click(users, "Edit");
    Frame edit = window("Edit user");
    field(edit, 0).setText("2");
    click(edit, "Ok");
    // Ok closes the edit window at once, while the file update is waited for.
    assertFalse(edit.isShowing());
    Harness.waitFor(() -> Harness.read(h.data("user_1/config.jsd")).contains("cache_size=2"), "the new size");

    click(users, "Lookup new user");
    Frame lookup = window("Lookup New User");
    // Each bad entry opens a message window and leaves the lookup window open; only the fourth
    // try, with d as the cache size, closes it.
    field(lookup, 0).setText("b@x");
    click(lookup, "Lookup");
    window("Not a valid e-mail address");
    field(lookup, 0).setText("a@x.org");
    click(lookup, "Lookup");
    window("This user is already known");
    field(lookup, 0).setText("b@x.org");
    field(lookup, 1).setText("lots");
    click(lookup, "Lookup");
    window("You have not entered a valid number for the cache size");
    field(lookup, 1).setText("d");
    click(lookup, "Lookup");
    assertFalse(lookup.isShowing());
    Harness.waitFor(() -> components(users).toString().contains("text=b@x.org"), "b listed");
    Harness.waitFor(() -> h.data("user_2/info.jsd").exists(), "b looked up");
    click(users, "Done");
    assertFalse(users.isShowing());

    click(banner, "Kick");
    Harness.waitFor(() -> log(banner).contains("O: "), "the kick to be logged");
    click(banner, "Exit");
    Harness.waitFor(() -> log(banner).contains("user has requested exit"), "the exit request");
    // After Exit the button's container is disabled. It is enabled again so the close box can be
    // tried as a second way out.
    assertFalse(button(banner, "Exit").getParent().isEnabled());
    button(banner, "Exit").getParent().setEnabled(true);
    // This message comes right before the close box, so the endsWith check below only matches an
    // exit line logged after it.
    ActivityLog.logMessage("closing the banner");
    // The close box is imitated by calling the window listeners, as click does for buttons.
    for (WindowListener l : banner.getWindowListeners()) l.windowClosing(new WindowEvent(banner, WindowEvent.WINDOW_CLOSING));
    Harness.waitFor(() -> log(banner).endsWith("user has requested exit. waiting for any open connections to close."), "the close box");
    assertFalse(button(banner, "Exit").getParent().isEnabled());
  }
}
