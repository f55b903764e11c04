package galmelin.parser;

import java.io.IOException;
import java.io.StringReader;

/**
* A single CSV field, holding the remainder of the line so that
* following fields can be retrieved with 'nextParam'.
*/
public class ParsedCSVLine extends ParsedLine {
	private String tail;

	public ParsedCSVLine( String name, String tail ) {
		super( true, name, name );
		this.tail = tail;
	}

	/**
	* Retrieve a string object representing the next CSV
	* field. The returned object is the name of the field, on which
	* the line's field elements may be retrieved and parsed.
	*/
	public ParsedLine nextParam() throws IOException {
		if( tail != null ) {
			StringReader reader = new StringReader( tail );
			return ((new CSVParser( reader )).parseLine());
		} else {
			return new ParsedCSVLine( "", null );
		}
	}
}
