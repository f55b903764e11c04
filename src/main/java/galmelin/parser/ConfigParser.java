package galmelin.parser;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;

/**
* Class to parse a line from a Setid config file.
*
* <P>The config file parsing allows for parameters which
* themselves contain such parameters, which themselves recursively contain
* config parameters.
*
* <P>ConfigParser should not be used to parse the line-based protocol that
* the server uses to communicate with its clients.
*/
public class ConfigParser extends Parser {
	private Reader input;

	/**
	* Set up the parser to collect input from a Reader object
	*/
	public ConfigParser( Reader input ) {
		this.input = input;
	}

	
	/** Returns true if the supplied byte is a space or tab */
	private boolean whitespace( byte b ) {
		return( b == ' ' || b == '\t' );
	}


	/**
	* Parse the next line from the Config file, returning a 'ParsedLine' object.
	* <P>
	* A line consists of a property, optionally followed by a list of params. The
	* line may be of any length. The props are separated from the
	* params by one or more space characters.
	* @throws IOException
	* @throws EOFException If no line could be read before the end of input
	*/
	public ParsedLine parseLine() throws IOException, EOFException {
		byte line_data[] = new byte[255];
		byte b;
		boolean got_line = true;
		int length = 0;
	
		// Read bytes until a complete line has been collected, skipping comments
		do {
			// a longer line gets a larger buffer
			if( length == line_data.length ) line_data = Arrays.copyOf( line_data, length * 2 );
			b = (byte)input.read();
			switch( b ) {

			case '\n':
				// If we just finished a comment line
				if(length == 0) break;
				// no break: there was stuff already on this line 

			case -1:
				got_line = false;
				// no break: the terminator is stored as the last byte

			default:
				line_data[length++] = b;
				break;

			case '\r':
				// ignore
				break;

			case '#':
				// Skip to end of this comment and terminate current line
				do {
					b = (byte)input.read();
				} while( b != '\n' && b >= 0 );
				// If it's a comment line, start a new line
				if( length == 0 ) break;
				got_line = false;
				break;
			}
		} while( got_line );
	

		int last_char = length - 1;
		// Make sure we got something resembling a line
		if( last_char <= 0 ) throw new EOFException();
	
		// Find position of white-space after prop name
		int prop_end = 0;
		while( prop_end < last_char && !whitespace( line_data[prop_end] ) )
			prop_end++;

		// Find beginning followed by non-whitespace chars
		// Allows for multiple spaces between property name and parameter(s).
		int param_begin = prop_end + 1;
		while( param_begin < last_char && whitespace( line_data[param_begin] ) )
			param_begin++;
	
		// Create string for prop name
		String prop = new String( line_data, 0, prop_end );
	
		// Create string for param if present
		String param = null;
		if( param_begin < last_char ) {
			int param_len = last_char - param_begin;
			param = new String( line_data, param_begin, param_len );
		}
		return new ParsedLine( false, prop, param );
	}
}
