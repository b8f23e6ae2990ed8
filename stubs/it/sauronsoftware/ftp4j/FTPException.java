// Stand-in for ftp4j (not served by any registry): only what the app calls.
package it.sauronsoftware.ftp4j;

public class FTPException extends Exception {
	public FTPException(String message) {
		super(message);
	}
}
