/*
 * Keeps an ordered list of work unit names, each with a long pointer, read from and written to the
 * POST form stored in histidx.jsd.
 */
package galmelin.filebase;

import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import galmelin.http.POSTWriter;
import galmelin.parser.POSTParser;
import galmelin.parser.ParsedLine;

public class HistoryIndex {
  /**
   * One name and pointer pair.
   */
  private class HistoryLine {
    private String name;
    private long ptr;
    
    HistoryLine(String name, long ptr) {
      this.name = name;
      this.ptr = ptr;
    }
    String getName() {
      return name;
    }
    long getPointer() {
      return ptr;
    }
  }
  
  
  private Vector lines = new Vector();
  public HistoryIndex() { }
  
  
  /**
   * Reads name and pointer lines until the parser throws EOFException. Any other error propagates,
   * including a NumberFormatException for a pointer that is not a number.
   */
  HistoryIndex(POSTParser parser) throws IOException {
    ParsedLine line;
    String name;
    long pointer;
    
    try {
      while (true) {
        line = parser.parseLine();
        
        name = line.getName().toString();
        pointer = Long.parseLong(line.getData());
        
        lines.addElement(new HistoryLine(name, pointer));
      }
    }
    catch (EOFException e) {}
  }

  
  /**
   * A linear scan that returns the first entry with this name. With delete_result the entry is
   * also removed, so a second lookup finds a later entry of that name or throws
   * UnknownWorkUnitException.
   */
  long lookupPointer(String wu_name, boolean delete_result)
      throws UnknownWorkUnitException{
    Enumeration elements = lines.elements();
    HistoryLine line;
    
    while (elements.hasMoreElements()) {
      line = (HistoryLine)elements.nextElement();
      
      if (line.getName().equals(wu_name)) {
        if (delete_result) {
          lines.removeElement(line);
        }
        return line.getPointer();
      }
    }
    throw new UnknownWorkUnitException(wu_name);
  }

  
  /**
   * Appends without checking for an existing name, so lookups return the earliest entry of that
   * name.
   */
  void newWorkunit(String wu_name, long pointer) {
    lines.addElement(new HistoryLine(wu_name, pointer));
  }
  
  
  /**
   * Writes each entry as a name and pointer pair in list order, the form the parsing constructor
   * reads back.
   */
  void writeToPost(POSTWriter writer) throws IOException {
    HistoryLine line;
    Enumeration elements = lines.elements();
    
    while (elements.hasMoreElements()) {
      line = (HistoryLine)elements.nextElement();
      writer.writeParam(line.getName(), line.getPointer());
    }
  }
}
