package galmelin.parser;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
* Class to parse a ',' delimited value pair string. Works much the same
* way as ConfigParser, but does not allow comments or automatically skip
* whitespace between parameters.
*
* This also only parses one line at a time.
*/
public class CSVParser extends Parser {
	private Reader input;

	/**
	* Set up the parser to collect input from an
	* InputStream.
	*/
	public CSVParser( InputStream stream ) {
		input = new InputStreamReader( stream );
	}
	
	/**
	* Set up the parser to collect input from a Reader object
	*/
	public CSVParser( Reader input ) {
		this.input = input;
	}

	
	/** Returns true if the supplied byte is a space or tab */
	private boolean whitespace( byte b ) {
		return( b == ' ' || b == '\t' );
	}

	/**
	* Gets the next character of input
	* <P>
	* @return The character found on the input stream. A -1 indicates the end
	*         of stream has been reached.
	* @exception IOException
	*/
	protected int readInput() throws IOException {
		return input.read();
	}


	/**
	* Parse the next line of input, returning a 'ParsedLine' object.
	* <P>
	* A line consists of a list of fields separated by commas. Only the
	* first field is returned as the "next param". The remainder of the
	* fields may be obtained by repeatedly calling <code>nextParam</code>.
	* @returns CSV line returned as a ParsedLine object
	* @throws IOException
	* @throws EOFException If no line could be read before the end of input
	*/
	public ParsedLine parseLine() throws IOException, EOFException {
		byte buff[] = new byte[255];
		int length = readLine(buff);
	
		// Make sure we got something resembling a line
		if( length <= 0 ) throw new EOFException( "CSV: short file" );
	
		// Find position of first comma
		int param_end = 0;
		while( param_end < length && buff[param_end] != ',' ) param_end++;
		// Create string for first parameter
		String first_param = new String( buff, 0, param_end );

		// Create string for remainder of line
		String remainder = null;
		if( param_end < length - 1 ) {
			remainder 
				= new String( buff, param_end + 1, length - param_end - 1 );
		}
		return new ParsedCSVLine( first_param, remainder );
	}
}
