/*
 * Closes the given UserManager window when its button is pressed.
 */
package galmelin.wi;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DoneClicked implements ActionListener {
  private UserManager win;
  DoneClicked(UserManager win) {
    this.win = win;
  }
  
  public void actionPerformed(ActionEvent evnt) {
    win.dispose();
  }
}
