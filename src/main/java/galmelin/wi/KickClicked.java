/*
 * Forwards each press of the Kick button to the kick method of the job manager given at
 * construction.
 */
package galmelin.wi;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import galmelin.jobs.JobManager;

/**
 * Kicks the job manager
 * 
 * @see JobManager
 */
class KickClicked implements ActionListener {
  private JobManager jobman;

  KickClicked(JobManager man) {
    jobman = man;
  }
  
  public void actionPerformed(ActionEvent evnt) {
    jobman.kick();
  }
}
