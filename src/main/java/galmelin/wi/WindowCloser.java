package galmelin.wi;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Disposes its frame, whether a button (Done, Cancel, Ok) or the close box was used.
 */
class WindowCloser extends WindowAdapter implements ActionListener {
  private Frame win;

  WindowCloser(Frame win) {
    this.win = win;
  }

  public void actionPerformed(ActionEvent evnt) {
    win.dispose();
  }

  public void windowClosing(WindowEvent evnt) {
    win.dispose();
  }
}
