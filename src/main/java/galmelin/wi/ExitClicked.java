package galmelin.wi;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import galmelin.jsd.SetiDoor;

/**
 * Requests that galmeLin exits and disables the button panel
 * 
 * @see SetiDoor
 */
class ExitClicked implements ActionListener {
  /**
   * The whole button panel is disabled, so Exit, Kick and Users cannot be pressed again after exit
   * is requested.
   */
  private Container cont;

  ExitClicked(Container in_cont) {
    cont = in_cont;
  }

  public void actionPerformed(ActionEvent evnt) {
    SetiDoor.requestExit();
    cont.setEnabled(false);
  }
}
