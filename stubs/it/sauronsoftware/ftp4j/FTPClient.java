// Stand-in for ftp4j (not served by any registry): only the members the app calls, handing on to
// Apache Commons Net.
package it.sauronsoftware.ftp4j;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FTPClient {

	private final org.apache.commons.net.ftp.FTPClient mClient = new org.apache.commons.net.ftp.FTPClient();

	public void setAutoNoopTimeout(long autoNoopTimeout) {
		mClient.setControlKeepAliveTimeout(autoNoopTimeout / 1000);
	}

	public String[] connect(String host) throws IOException, FTPIllegalReplyException, FTPException {
		mClient.connect(host);
		if (!FTPReply.isPositiveCompletion(mClient.getReplyCode())) {
			mClient.disconnect();
			throw new FTPException(mClient.getReplyString());
		}
		return mClient.getReplyStrings();
	}

	public void login(String username, String password) throws IOException, FTPIllegalReplyException, FTPException {
		if (!mClient.login(username, password))
			throw new FTPException(mClient.getReplyString());
		mClient.enterLocalPassiveMode();
		mClient.setFileType(FTP.BINARY_FILE_TYPE);
	}

	/**
	 * Unlike ftp4j, this stub never calls aborted() and never throws FTPAbortedException, since it
	 * offers no way to abort a transfer.
	 */
	public void download(String remoteFileName, File localFile, FTPDataTransferListener listener)
			throws IOException, FTPIllegalReplyException, FTPException, FTPDataTransferException, FTPAbortedException {
		InputStream in = mClient.retrieveFileStream(remoteFileName);
		if (in == null)
			throw new FTPException(mClient.getReplyString());
		if (listener != null)
			listener.started();
		OutputStream out = new FileOutputStream(localFile);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
				if (listener != null)
					listener.transferred(n);
			}
		} catch (IOException e) {
			if (listener != null)
				listener.failed();
			throw new FTPDataTransferException(e.toString());
		} finally {
			out.close();
			in.close();
		}
		if (!mClient.completePendingCommand()) {
			if (listener != null)
				listener.failed();
			throw new FTPException(mClient.getReplyString());
		}
		if (listener != null)
			listener.completed();
	}
}
