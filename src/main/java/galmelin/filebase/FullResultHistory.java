/*
 * Reads a user's history file as CSV lines, optionally from a byte offset, and returns one past
 * result per call to nextResult. Lines named workunit are buffered until a later result line names
 * them, and that result is then built with the work unit attached. After the first IOException the
 * parser is dropped and the stream closed, so hasMoreHistory turns false.
 */
package galmelin.filebase;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

import galmelin.parser.CSVParser;
import galmelin.parser.ParsedLine;
import galmelin.parser.Parser;
import galmelin.userbase.res.PastResult;
import galmelin.userbase.wus.PastWorkUnit;

public class FullResultHistory implements ResultHistory {
  private InputStream input;
  /**
   * Work units read but not yet claimed by a result. Each is removed when matched, so one work
   * unit serves at most one result.
   */
  private Vector workunits = new Vector();
  private Parser parser;
  
  
  FullResultHistory(File history_file) {
    this(history_file, 0);
  }

  /**
   * If the file cannot be opened or skipped, parser stays null and the history reads as empty.
   */
  FullResultHistory(File history_file, long offset) {
    try {
      input = new FileInputStream(history_file);
      input.skip(offset);

      InputStreamReader reader = new InputStreamReader(input);
      parser = new CSVParser(reader);
    }
    catch (Exception e) {
      input = null;
      parser = null;
    }

  }
  
  
  private void readWorkUnit(long offset, ParsedLine line)
      throws IOException {
    workunits.addElement(new PastWorkUnit(offset, line));
  }
  
  
  private PastResult readResult(long offset, ParsedLine line)
      throws IOException {
    String wu_name;
    PastWorkUnit real_wu = null;
    PastResult res;
    
    // The result line's first parameter names its work unit.
    wu_name = line.nextParam().getData();
    Enumeration wus = workunits.elements();
    
    while (real_wu == null && wus.hasMoreElements()) {
      PastWorkUnit pwu = (PastWorkUnit)wus.nextElement();
      if (pwu.dataName().equals(wu_name)) {
        real_wu = pwu;
        workunits.removeElement(pwu); // only one work unit per result
      }
    }
    
    if (real_wu == null) {
      res = new PastResult(line, offset);
    }
    else {
      res = new PastResult(line, offset, real_wu);
    }
    
    return res;
  }

  /**
   * True until the constructor failed or nextResult hit an IOException. It does not look ahead, so
   * nextResult can still throw on the next call.
   */
  public boolean hasMoreHistory() {
    if (parser == null) {
      return false;
    }
    else {
      return true;
    }
  }
  

  public PastResult nextResult() throws IOException {
    if (parser == null) {
      throw new EOFException();
    }
    
    try {
      // The position is taken before each line, so each work unit and the result get the offset
      // where their own line starts.
      long cur_pos = parser.inputPointer();
      ParsedLine line;
      
      line = parser.parseLine();
      
      while (line.getName().equals("workunit")) {
        readWorkUnit(cur_pos, line);
        
        cur_pos = parser.inputPointer();
        line = parser.parseLine();
      }
      // The first line that is not a workunit line is taken as the result.
      return readResult(cur_pos, line);
    }
    catch (IOException e) {
      parser = null;
      close();
      throw e;
    }
  }
  
  public void close() {
    try {
      if (input != null) {
        input.close();
      }
    }
    catch (IOException e) { }
    
    input = null;
  }
}
