package galmelin.wi;

import java.awt.Container;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Closing the banner window asks galmeLin to exit, just as the Exit button does.
 *
 * @see ExitClicked
 */
class BannerCloser extends WindowAdapter {
  private ExitClicked exit;

  BannerCloser(Container butpan) {
    exit = new ExitClicked(butpan);
  }

  public void windowClosing(WindowEvent evnt) {
    exit.actionPerformed(null);
  }
}
