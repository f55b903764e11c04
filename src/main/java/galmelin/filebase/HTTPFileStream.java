/*
 * Adapts a plain OutputStream to HTTPOutputStream so the POST writers can write files. Lines end
 * with a single newline and are encoded in the platform default charset.
 */
package galmelin.filebase;

import java.io.IOException;
import java.io.OutputStream;

import galmelin.http.HTTPContentStream;
import galmelin.http.HTTPOutputStream;

public class HTTPFileStream implements HTTPOutputStream {
  OutputStream out;
  
  public HTTPFileStream(OutputStream out) {
    this.out = out;
  }

  public void writeLine(String line) throws IOException {
    out.write(line.getBytes());
    out.write('\n');
  }
  
  public void write(byte[] buf, int offset, int len) throws IOException {
    out.write(buf, offset, len);
  }
  
  public void writeTailStream(HTTPContentStream in) throws IOException {
    in.writeTo(out);
  }
}
