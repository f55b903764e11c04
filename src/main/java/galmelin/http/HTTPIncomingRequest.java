package galmelin.http;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import galmelin.parser.HTTPParser;
import galmelin.parser.ParsedLine;

/** This represents a parsed version of a HTTP request header.
 */
public class HTTPIncomingRequest {
	private String p_doc;
	private String p_type;
	private String p_ver;
	private HTTPContentStream content;
	private String auth_userid;
	private String auth_password;
	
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
		
		this.p_type=new String(header,type_start,type_end-type_start);
		this.p_doc =new String(header,doc_start,doc_end-doc_start);
		this.p_ver =new String(header,ver_start,end-ver_start);
	}
	
	/** take a stream and parse a HTTP header off it
	 */
	public HTTPIncomingRequest(InputStream strm) throws MalformedHeaderException {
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
				if(op.getName().equals("Authorization")) {
					this.decodeAuth(op.getData());
				}
				if(op.getName().equals("Content-Length")) {
					content_length=Long.valueOf(op.getData());
				}
			}
		} catch(EOFException ix) {
		} catch(Exception ix) {
			throw new MalformedHeaderException("short HTTP header");
		}
		
		// if this is a POST request extract a content parser from this stream
		if(this.p_type.equals("POST")) {
			if(content_length>0) content=new HTTPContentStream(strm,content_length);
			else content=new HTTPContentStream(strm);
		} else {
			content=null;
		}
	}
	
	/** get the input stream for a POST request
	 */
	public HTTPContentStream getContent() {
		if(this.content==null) throw new NullPointerException("content only applies to POST requests");
		return(this.content);
	}
	
	/** get the type of this request (GET, POST, HEAD, DELETE or TRACE)
	 */
	public String getType() {
		return(this.p_type);
	}
	
	/** get the name of the document this request was for
	 */
	public String getDoc() {
		return(this.p_doc);
	}
	
	/** get the version of protocol this request was for
	 */
	public String getVer() {
		return(this.p_ver);
	}
	
	////////////////////////////////////////////////////////////////
	// Basic Authorisation
	
	private void decodeAuth(String s) {
		try {
			if(!s.startsWith("Basic")) throw new IOException("unknown authorisation style");
			
			String auth_text=s.substring(6).trim();
			String auth_string=Base64Decoder.decode(auth_text);
			int n=auth_string.indexOf(':');
			this.auth_userid=auth_string.substring(0,n);
			this.auth_password=auth_string.substring(n+1);
		} catch(Exception ix) {
			this.auth_userid=null;
			this.auth_password=null;
		}
	}
	
	/** get the user id stored in the authorisation field of the header
	 * 
	 * this is non-null exactly when hasLoggedIn() is true.
	 */
	public String getAuthUserID() {
		return(this.auth_userid);
	}
	
	/** get the password stored in the authorisation field of the header
	 * 
	 * this condition has the test that getAuthUserID() != null;
	 */
	public String getAuthPassword() {
		return(this.auth_password);
	}
	
	/** return true if this user's authorisation field is non-blank
	 */
	public boolean hasLoggedIn() {
		if(this.auth_userid==null) return(false);
		else return(true);
	}
}
