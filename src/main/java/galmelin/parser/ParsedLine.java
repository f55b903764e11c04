package galmelin.parser;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.Date;

import galmelin.http.BadResponseException;

/**
* Value pair string. First value is property token, the second is
* the data belonging to it.
* <P>
* Clients use method 'getParam' to retrieve the data, checking that
* the property token is the one expected.
*/
public class ParsedLine {
	private String name;
	private String data;
	private boolean case_sensitive = true;

	public ParsedLine( boolean case_sensitive, String name, String data ) {
		this.name = name;
		this.data = data;
		this.case_sensitive = case_sensitive;
	}

	/** return name as ParsedString for mode-insensitive parsing */
	public ParsedString getName() {
		return new ParsedString( name, case_sensitive );
	}

	/** return name directly as a string */
	public String getNameVal() { return name; }

	public String getData()					{ return data; }
	public long getDataLong()				{ return (Long.valueOf( data )).longValue(); }
	public float getDataFloat()				{ return (Float.valueOf( data )).floatValue(); }
	public double getDataDouble()			{ return (Double.valueOf( data )).doubleValue(); }
	public BigDecimal getDataBigD()			{ return trimmedBigD( data ); }
	public boolean dataEmpty()				{ return data.length() == 0; }

	// Parse the supplied string as a BigDecimal, ignoring anything after the first space
	// 
	private BigDecimal trimmedBigD( String num ) {
		int space = num.indexOf( ' ' );
		String num_only;
		if( space > 0 ) {
			num_only = num.substring( 0, space );
		} else {
			num_only = num;
		}
		return new BigDecimal( num_only );
	}

	// Get the data field as an integer
	public int getDataInt()					{
		return (Integer.valueOf( data )).intValue();
	}
	// Return the data as a boolean, where the strings "YES" or "yes" indicate true
	public boolean getDataBool()			{ return data.toLowerCase().equals( "yes" ); }

	/** Outputs the param in the format "name - data" */
	public String toString() { return name + " - " + data; }

	/**
	* Parse the data of this line as a config line and return the
	* resulting parameter.
	*/
	public ParsedLine nextParam() throws IOException {
		StringReader reader = new StringReader(getData());
		return ((new ConfigParser( reader )).parseLine());
	}


	/** Returns the value of the parameter, or throws a BadResponseException
	* if the parameter it provides is not that specified as the first argument */
	public String getParam( String expected ) throws BadResponseException {
		if( name.equals( expected ) ) return data;
			else throw new BadResponseException( "expected <" + expected
				+ "> - got <" + name + ">" );
	}

	public long getParamLong( String expected ) throws BadResponseException {
		return Long.valueOf(getParam(expected)).longValue();
	}	

	public int getParamInt( String expected ) throws BadResponseException {
		return Integer.valueOf(getParam(expected)).intValue();
	}	

	public double getParamDouble( String expected ) throws BadResponseException {
		return Double.valueOf(getParam(expected)).doubleValue();
	}	

	public BigDecimal getParamBigD( String expected ) throws BadResponseException {
		return trimmedBigD( getParam(expected) );
	}	

	public boolean getParamBool( String expected ) throws BadResponseException {
		return getParam(expected).toLowerCase().equals( "yes" );
	}

	public Date getDataLongDate() throws IOException {
		return new Date( getDataLong() * 1000 );
	}
}
