package galmelin.wi;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;

import galmelin.jobs.JobManager;
import galmelin.jsd.Config;
import galmelin.userbase.UserBase;

/** 
 * Initialises a banner window
 * Banner GUI functionality is given in this class
 * 
 * @see BannerCloser
 * @see ExitClicked
 * @see UsersClicked
 * @see KickClicked
 * 
 */
public class Banner {
  /**
   * Keeps only the most recent log_lines lines. Each slot of line_lengths holds one line's length
   * plus its newline, oldest first.
   */
  private TextArea log_details;
  private JobManager jobman;
  private static int log_lines = 8;
  private int[] line_lengths = new int[log_lines];
  private UserBase users;
  private Frame userframe;

  public Banner(JobManager man, UserBase base) {
    jobman = man;
    users = base;
  }

  /**
   * Run one logging window
   */
  public void run() {
    Frame screen = new Frame("galmeLin");

    Container comp = new Panel();
    Container butpan = new Panel();
    
    Button exit = new Button("Exit");
    Button kick = new Button("Kick");
    Button users_button = new Button("Users");
    log_details = new TextArea(log_lines, 50);
    log_details.setEditable(false);
    
    kick.addActionListener(new KickClicked(jobman));
    exit.addActionListener(new ExitClicked(butpan));
    users_button.addActionListener(new UsersClicked(users));
    
    butpan.add(users_button);
    butpan.add(kick);
    butpan.add(exit);

    comp.setLayout(new BorderLayout());
    comp.add(new Label("galmeLin is running - v" + Config.version_string,
		       Label.CENTER), "North");
    comp.add(log_details, "Center");
    comp.add(butpan, "South");

    screen.setLocation(100,100);
    screen.add(comp);
    screen.addWindowListener(new BannerCloser(butpan));
    screen.show();
    screen.pack();
  }

  /**
   * Log a line with an identifier and a string
   * 
   * @param identifier the String identifier
   * @param message the String log message
   */
  public synchronized void logLine(String identifier, String message) {
    logLine(identifier + ": " + message);
  }

  /**
   * Log a line with a string
   * 
   * @param nxt Log message
   */
  public synchronized void logLine(String nxt) {
    // A slot still at 0 removes nothing, so the first eight lines are kept. From the ninth on, the
    // oldest line and its trailing newline are cut.
    log_details.replaceRange("", 0, line_lengths[0]);
    for(int i=1; i<log_lines; i++)
      line_lengths[i-1] = line_lengths[i];
    // The +1 counts the newline. It is prepended to the next line, but it is removed together with
    // this one.
    line_lengths[log_lines - 1] = nxt.length() + 1;

    int caret = log_details.getText().length();
    if(caret > 0)
      log_details.append("\n");

    log_details.append(nxt);

    // caret + 1 skips the newline just added, so the caret lands at the start of the new line. For
    // example, with 20 characters already present it goes to 21.
    if(caret > 0)
      log_details.setCaretPosition(caret + 1);
    else
      log_details.setCaretPosition(0);
  }
}
