package galmelin.filebase;

import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Builds one comma-separated line. The first value gets no leading comma, and a null value still
 * adds an empty field.
 */
public class CSVWriter {
  private String    sofar;
  private NumberFormat numf;
  
  
  public CSVWriter() {
    // A fixed locale writes a decimal point, where a decimal comma would split a value into two
    // fields.
    numf = NumberFormat.getInstance(Locale.US);
    // Grouping is off so that 12345.6 is not written as "12,345.6", which would split into two
    // fields.
    numf.setGroupingUsed(false);
    // As many fraction digits as a double can need, so no value is rounded.
    numf.setMaximumFractionDigits(340);

    clear();
  }
  
  public void clear() {
    sofar = null;
  }
  
  
  public void append(Date d) {
    if (d == null) {
      append();
    }
    else {
      // Dates are stored as whole seconds since the epoch, so 1500 ms becomes 1.
      append(d.getTime() / 1000);
    }
  }
  public void append(long l) {
    append(String.valueOf(l));
  }
  public void append(float f) {
    // The float's own shortest digits, not the longer ones of the same value as a double.
    append(numf.format(Double.parseDouble(Float.toString(f))));
  }
  public void append(double d) {
    append(numf.format(d));
  }
  public void append() {
    append((String)null);
  }
  public void append(String s) {
    if (s == null) {
      s = "";
    }
    
    if (sofar == null) {
      sofar = s;
      return;
    }
    
    sofar = new StringBuffer(sofar).append(",")
        .append(s).toString();
  }
  
  
  /**
   * Returns null until something has been appended, and again after clear().
   */
  public String toLine() {
    return sofar;
  }
}
