/*
 * Feeds small inputs to the POST, config, CSV and HTTP header parsers and to the HTTP request and
 * response classes. Each test checks how lines split into name and data and which lines are
 * skipped, and that reading past the last line throws EOFException. The last two tests check that
 * long lines come back whole, and that a body with no length is read up to its blank line even
 * when it arrives in pieces.
 */
package galmelin.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import galmelin.http.BadResponseException;
import galmelin.http.HTTPContentStream;
import galmelin.http.HTTPIncomingRequest;
import galmelin.http.HTTPIncomingResponse;

/** The parsers on blank, short and commented lines. */
public class ParserTest {

  /**
   * The parser must have nothing left: a further parseLine has to throw EOFException, and any
   * other result fails the test.
   */
  private static void ends(Parser p) throws IOException {
    try {
      p.parseLine();
      fail("a line after the end");
    } catch (EOFException e) {
    }
  }

  @Test
  public void postLinesSkipBlankLines() throws Exception {
    // The leading and middle blank lines are skipped. Only the first = splits and the space after
    // it is dropped, so the data keeps its inner space and the later =. A line with no = is a name
    // with empty data.
    byte[] body = "\r\nname= a b=c\n\nflag\nstatus=-33\n".getBytes();
    POSTParser p = new POSTParser(new HTTPContentStream(new ByteArrayInputStream(body), body.length));
    ParsedLine l = p.parseLine();
    assertTrue(l.getName().equals("name"));
    assertFalse(l.getName().equals("Name"));
    assertEquals("a b=c", l.getData());
    l = p.parseLine();
    assertEquals("flag", l.getNameVal());
    assertTrue(l.dataEmpty());
    assertEquals(-33, p.parseParamInt("status"));
    ends(p);
    // with no length given, a blank line ends the body
    POSTParser framed = new POSTParser(new ByteArrayInputStream("a=1\n\nb=2\n".getBytes()));
    assertEquals("1", framed.parseParam("a"));
    ends(framed);
    try {
      // parseParam checks the line's name, so a line named type where status is asked for throws
      // BadResponseException.
      new POSTParser(new ByteArrayInputStream("type=work unit\n".getBytes())).parseParam("status");
      fail("the wrong name was taken");
    } catch (BadResponseException e) {
    }
  }

  @Test
  public void configLinesSkipComments() throws Exception {
    // # starts a comment, also after data on a line; blank lines and the CR of a CRLF ending are
    // dropped, and runs of spaces separate name from data.
    ConfigParser p = new ConfigParser(new StringReader(
        "# a comment\n\nSetiHost   localhost # the host\r\nCacheSize a@x.org 3\nShowBanner"));
    ParsedLine l = p.parseLine();
    assertEquals("SetiHost", l.getNameVal());
    assertEquals("localhost", l.getData());
    // nextParam moves past the first word, so the address becomes the name and 3 the data, read as
    // an int.
    l = p.parseLine().nextParam();
    assertEquals("a@x.org", l.getNameVal());
    assertEquals(3, l.getDataInt());
    l = p.parseLine();
    assertEquals("ShowBanner", l.getNameVal());
    // A keyword alone on the last line, with no newline after it, has null data rather than an
    // empty string.
    assertNull(l.getData());
    ends(p);
  }

  @Test
  public void csvFieldsMayBeEmpty() throws Exception {
    CSVParser p = new CSVParser(new ByteArrayInputStream("workunit,wu1,,3.25\nresult,wu1\n".getBytes()));
    ParsedLine l = p.parseLine();
    assertTrue(l.getName().equals("workunit"));
    l = l.nextParam();
    assertEquals("wu1", l.getData());
    l = l.nextParam();
    assertTrue(l.dataEmpty());
    l = l.nextParam();
    assertEquals(3.25, l.getDataDouble(), 0);
    assertTrue(l.nextParam().dataEmpty());
    // inputPointer counts the bytes taken so far: the 18 characters of workunit,wu1,,3.25 plus its
    // newline make 19.
    assertEquals(19, p.inputPointer());
    assertEquals("wu1", p.parseLine().nextParam().getData());
    ends(p);
  }

  @Test
  public void httpHeadersFoldAndEndAtABlankLine() throws Exception {
    // A header line starting with spaces continues the one before, joined by one space; the blank
    // line ends the headers, so body is never returned as a line.
    HTTPParser p = new HTTPParser(new ByteArrayInputStream(
        "Content-Length: 12\r\nX-Note: one\r\n  two\r\n\r\nbody".getBytes()));
    ParsedLine l = p.parseLine();
    assertEquals("Content-Length", l.getNameVal());
    assertEquals("12", l.getData());
    assertEquals("one two", p.parseLine().getData());
    ends(p);
  }

  @Test
  public void longLinesAreReadWhole() throws Exception {
    String path = "/users/lookup_post.html?email_addr=" + "x".repeat(250) + "%40x.org&cache_size=1";
    HTTPIncomingRequest req = new HTTPIncomingRequest(new ByteArrayInputStream(("POST " + path
        + " HTTP/1.0\r\nCookie: " + "c".repeat(300) + "\r\nContent-Length: 3\r\n\r\nabc").getBytes()));
    assertEquals(path, req.getDoc());
    // After the headers the content stream holds just the 3 bytes named by Content-Length.
    assertEquals(3, req.getContent().available());
    String message = "OK " + "m".repeat(300);
    assertEquals(message, new HTTPIncomingResponse(new ByteArrayInputStream(("HTTP/1.0 200 " + message
        + "\r\n\r\n").getBytes())).getMessage());
  }

  @Test
  public void unframedBodyEndsOnlyAtABlankLine() throws Exception {
    // the reads return "a=xx", then "x" alone, then the rest
    SequenceInputStream in = new SequenceInputStream(Collections.enumeration(Arrays.asList(
        new ByteArrayInputStream("a=xx".getBytes()), new ByteArrayInputStream("x".getBytes()),
        new ByteArrayInputStream("\nb=1\n\n".getBytes()))));
    HTTPContentStream body = new HTTPContentStream(in);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    body.writeTo(out);
    // The whole body, its closing blank line included, comes out intact, though the first line
    // arrives split across two reads.
    assertEquals("a=xxx\nb=1\n\n", out.toString());
  }
}
