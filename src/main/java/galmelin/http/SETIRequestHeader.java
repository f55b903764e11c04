/*
 * Holds the fields of a request header carried as name=value lines in a POST body. It is either
 * built from a user and operation with default client details, or parsed from a Parser, and
 * writeToPost writes it back in the same line form. Parsing reads five fixed parameters in order,
 * then loops over optional lines until end_request_header, and writeToPost emits the same layout,
 * so a parsed header can be written out again.
 */
package galmelin.http;

import java.io.EOFException;
import java.io.IOException;

import galmelin.parser.POSTParser;
import galmelin.parser.ParsedLine;
import galmelin.parser.ParsedString;
import galmelin.parser.Parser;
import galmelin.userbase.User;

public class SETIRequestHeader {
	private String data_operation;
	private long data_user_id;
	private long data_user_key;
	/**
	 * These defaults only survive in headers built from a User; the parsing constructor overwrites
	 * both versions and nulls the other defaulted fields.
	 */
	private int data_major_version=3;
	private int data_minor_version=3;
	private String data_platform="i386-winnt-cmdline";
	private String data_system="Windows 95: 4.10";
	private String data_cpu_type="Intel Pentium";
	private String data_id;
	private String data_key0="33c462a6";
	private String data_key1="3eefcafe";
	
	/** this creates a request header for the given user and operation,
	 * using the default client details
	 */
	public SETIRequestHeader(User user,String op) {
		this.data_user_id=user.dataID();
		this.data_user_key=user.dataKey();
		this.data_operation=op;
	}
	
	/** this creates a SETIRequestHeader by parsing it of a stream
	 */
	public SETIRequestHeader(HTTPContentStream strm) throws MalformedHeaderException,IOException {
		this(new POSTParser(strm));
	}
	
	public SETIRequestHeader(Parser reqh) throws MalformedHeaderException,IOException {
		try {
			// parse first line
			this.data_operation     =reqh.parseParam("operation");
			this.data_user_id       =reqh.parseParamLong("user_id");
			this.data_user_key      =reqh.parseParamLong("user_key");
			this.data_major_version =reqh.parseParamInt("major_version");
			this.data_minor_version =reqh.parseParamInt("minor_version");
		} catch(BadResponseException bx) {
			throw new MalformedHeaderException(bx.getMessage());
		}
		
		// parse re-ordered rest of block
		this.data_platform=null;
		this.data_system=null;
		this.data_key0=null;
		this.data_key1=null;
		this.data_cpu_type=null;
		try {
			while(true) {
				// Names not matched below are skipped and the loop reads on; a repeated name
				// overwrites, so its last value wins.
				ParsedLine line=reqh.parseLine();
				ParsedString section=line.getName();
				if(section.equals("platform")) {
					this.data_platform=line.getData();
					continue;
				}
				if(section.equals("system")) {
					this.data_system=line.getData();
					continue;
				}
				if(section.equals("cpu_type")) {
					this.data_cpu_type=line.getData();
					continue;
				}
				if(section.equals("id")) {
					this.data_id=line.getData();
					continue;
				}
				if(section.equals("key0")) {
					this.data_key0=line.getData();
					continue;
				}
				if(section.equals("key1")) {
					this.data_key1=line.getData();
					continue;
				}
				
				// terminate on 'end_request_header'
				if(section.equals("end_request_header")) {
					break;
				}
			}
		} catch(EOFException x) {
			// Running out of lines before the terminator counts as malformed; other IOExceptions
			// pass to the caller.
			throw new MalformedHeaderException("short POST header - missing end_request_header");
		}
	}
	
	public void writeToPost(POSTWriter postw) throws IOException {
		postw.writeParam("operation",this.data_operation);
		postw.writeParam("user_id",this.data_user_id);
		postw.writeParam("user_key",this.data_user_key);
		postw.writeParam("major_version",this.data_major_version);
		postw.writeParam("minor_version",this.data_minor_version);
		// Optional fields go out in this fixed order, whatever order they were parsed in.
		if(this.data_platform!=null)
			postw.writeParam("platform",this.data_platform);
		if(this.data_system!=null)
			postw.writeParam("system",this.data_system);
		if(this.data_cpu_type!=null)
			postw.writeParam("cpu_type",this.data_cpu_type);
		if(this.data_id!=null)
			postw.writeParam("id",this.data_id);
		if(this.data_key0!=null)
			postw.writeParam("key0",this.data_key0);
		if(this.data_key1!=null)
			postw.writeParam("key1",this.data_key1);
		postw.writeLine("end_request_header");
	}
	
	public String dataOperation() {
		return(this.data_operation);
	}
	
	public long dataUserID() {
		return(this.data_user_id);
	}
	
	public String dataSystem() {
		return(this.data_system);
	}
}
