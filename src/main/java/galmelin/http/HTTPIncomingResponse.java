package galmelin.http;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import galmelin.parser.HTTPParser;
import galmelin.parser.ParsedLine;

/** This represents a parsed version of a HTTP response header.
 */
public class HTTPIncomingResponse {
	int p_code=-1;
	String p_message;
	String p_ver;
	String p_doc;
	String p_type;
	
	HTTPContentStream content;
	
	private boolean whitespace(byte v) {
		if(v==((byte)'\t') || v==((byte)' ')) return(true);
		else return(false);
	}
	
	private void parseHeader(InputStream strm) throws IOException,EOFException {
		byte[] header=new byte[255];
		int p=0;
		boolean avail=true;
		do {
			// a longer line gets a larger buffer
			if(p==header.length) header=Arrays.copyOf(header,p*2);
			int r=strm.read();
			byte v=(byte)r;
			switch(v) {
				case '\r':
					break;
				case '\n':
					avail=false;
				case -1:
					avail=false;
				default:
					header[p]=v;
					p++;
			}
		} while(avail);
		int end=p-1;
		
		// get type name
		int n=0;
		for(n=0;n<end;n++) if(whitespace(header[n])) break;
		int type_start=0;
		int type_end=n;
		
		// whitespace
		for(n=type_end+1;n<end;n++) {
			if(whitespace(header[n])) continue;
			break;
		}
		int doc_start=n;
		
		// get document name
		for(n=doc_start;n<end;n++) if(whitespace(header[n])) break;
		int doc_end=n;
		
		// whitespace
		for(n=doc_end+1;n<end;n++) {
			if(whitespace(header[n])) continue;
			break;
		}
		int ver_start=n;
		
		if(end<=0) throw new EOFException();
		
		this.p_ver=new String(header,type_start,type_end-type_start);
		if(this.p_ver.startsWith("HTTP")) {
			this.p_code=Integer.valueOf(new String(header,doc_start,doc_end-doc_start));
			this.p_message=new String(header,ver_start,end-ver_start);
		} else {
			this.p_type=this.p_ver;
			this.p_ver=new String(header,ver_start,end-ver_start);
			this.p_doc=new String(header,doc_start,doc_end-doc_start);
		}
	}
	
	/** take a stream and parse a HTTP header off it
	 */
	public HTTPIncomingResponse(InputStream strm) throws MalformedHeaderException {
		// parse request header ----------------------------------------
		HTTPParser header=new HTTPParser(strm);
		
		long content_length=-1;
		try {
			parseHeader(strm);
		} catch(EOFException ix) {
			throw new MalformedHeaderException("Header was empty");
		} catch(Exception ix) {
			throw new MalformedHeaderException("Failed on first line");
		}
		// read the rest of the header
		try {
			while(true) {
				ParsedLine op=header.parseLine();
				if(op.getName().equals("Content-Length")) {
					content_length=Long.valueOf(op.getData());
				}
			}
		} catch(EOFException ix) {
		} catch(Exception ix) {
			throw new MalformedHeaderException("short HTTP header");
		}
		
		// extract a content parser from this stream
		if(content_length>0) content=new HTTPContentStream(strm,content_length);
		else content=new HTTPContentStream(strm);
	}
	
	/** this provides access to the content stream
	 */
	public HTTPContentStream getContent() {
		return(this.content);
	}
	
	/** this is the HTTP response code
	 */
	public int getCode() {
		return(this.p_code);
	}
	
	/** this is a textual broad description of the status of the response
	 */
	public String getMessage() {
		return(this.p_message);
	}
	
	/** this is the version of the HTTP protocol the server is using
	 */
	public String getVer() {
		return(this.p_ver);
	}

	/** this is the document name if the first line was a request line
	 */
	public String getDoc() {
		return(this.p_doc);
	}

	/** this is the request type if the first line was a request line
	 */
	public String getType() {
		return(this.p_type);
	}
}
