package galmelin.http;

import java.io.IOException;

/** This holds IOExceptions that occur on pipes.
 * 
 * This class flags additional information on IOExceptions
 * for pipes that normal exceptions don't provide.
 */
public class PipeException extends IOException {
	private IOException excep;
	private boolean from_client;
	private boolean from_secondary;
	
	/** create a pipe exception linked to, and with information about, an exception
	 * 
	 * @param host specifies if the error was on connection to client or server
	 * @param excep specifies the exception that actually occured
	 */
	PipeException(boolean host,IOException excep) {
		this.excep=excep;
		this.from_client=host;
		this.from_secondary=false;
	}
	
	PipeException(boolean host,String msg) {
		this.excep=new IOException(msg);
		this.from_client=host;
		this.from_secondary=false;
	}
	
	/** create a secondary pipe exception
	 * 
	 * @param secondary specifies if this came from a secondary source
	 */
	PipeException(boolean host,boolean secondary,IOException excep) {
		this.excep=excep;
		this.from_client=host;
		this.from_secondary=secondary;
	}
	
	public String toString() {
		return((this.from_client?"client: ":"server: ")+excep);
	}
	
	public String getMessage() {
		return ((this.from_client?"client: ":"server: ")+this.excep.getMessage());
	}
	
	public boolean fromClient() {
		return(this.from_client);
	}
	
	public boolean fromSource() {
		if(this.from_client) return(false);
		else return(true);
	}
	
	public boolean fromPrimary() {
		return(true);
	}
	
	public boolean fromPrimaryOnly() {
		if(this.from_secondary) return(false);
		else return(true);
	}
	
	public boolean fromSecondary() {
		return(this.from_secondary);
	}
}
