// Stand-in for ftp4j (not served by any registry): only what the app calls.
package it.sauronsoftware.ftp4j;

public class FTPIllegalReplyException extends Exception {
	public FTPIllegalReplyException(String message) {
		super(message);
	}
}
