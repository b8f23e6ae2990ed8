// Stand-in for ftp4j (not served by any registry): only what the app calls.
package it.sauronsoftware.ftp4j;

public class FTPAbortedException extends Exception {
	public FTPAbortedException(String message) {
		super(message);
	}
}
