/*
 * Holds an HTTP status code and reason; 404 with Not Found reads "404 Not Found".
 */
package galmelin.http;

public class HTTPHeaderException extends Exception {
    int code;
    String message;

    public HTTPHeaderException(int code,String message) {
	super(""+code+" "+message);
	this.code=code;
	this.message=message;
    }
}
