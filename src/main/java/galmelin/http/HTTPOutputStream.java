package galmelin.http;

import java.io.IOException;

/**
 * This defines what a HTTP stream should appear to offer
 */
public interface HTTPOutputStream {
	public void writeLine(String s) throws IOException;
	public void write(byte[] buf,int start,int end) throws IOException;
	public void writeTailStream(HTTPContentStream tail) throws IOException;
}
