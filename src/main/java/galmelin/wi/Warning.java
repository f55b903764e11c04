package galmelin.wi;

import java.awt.Button;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;

/**
 * A small window showing a warning message with an Ok button
 */
class Warning extends Frame {
  /**
   * No window title is set. Ok closes it through WindowCloser.
   */
  Warning(String text) {
    Container load = new Panel();
    load.add(new Label(text));
    Button ok = new Button("Ok");
    ok.addActionListener(new WindowCloser(this));
    load.add(ok);
    add(load);
    pack();
    setLocation(200,200);
  }
}
