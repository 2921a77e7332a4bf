package pl.dranonia.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

/**
 * This <code>OutputStream</code> subclass provides an implementation for remote (SMB, HTTP) or local files. You can use this class
 * the same way you would use a <code>FileOutputStream</code>. It can also be used to obtain a <code>XenoFileChannel</code>.
 */
public class XenoFileOutputStream extends OutputStream {

  private static ThreadLocal<Boolean> runningFinalize = new ThreadLocal<>();

	/**
	 * This will be set non-<code>null</code> by the first call to <code>getChannel()</code>.
	 */
  XenoFileChannel channel;

  private final Object closeLock = new Object();

	/**
	 * The HTTP(S) connection whose request body is written, or <code>null</code> for other paths
	 */
  private HttpURLConnection httpConnection = null;

	/**
	 * The path of this output stream
	 */
  XenoFile path = null;

	/**
	 * The OutputStream that will actually be used
	 */
  OutputStream outputStream = null;
  
	/**
	 * The closed state of this stream.
	 */
  private volatile boolean closed = false;

	/**
	 * The current position for writing to this stream.
	 */
  private long pointer = 0;
  
	/**
	 * This file's file descriptor
	 */
  private XenoFileDescriptor fd;
 
 
	
	/**
	 * Constructs an output stream to write to the specified path.
	 * 
	 * @param file
	 *          a <code>XenoFile</code>
	 * @throws IOException	when local file stream constructor fails OR when it's not
	 *                      possible to establish a proper output stream
	 */
  public XenoFileOutputStream(XenoFile file) throws IOException {

		path = file;

		if (path == null || path.isNull()) {
			throw new IllegalArgumentException();
		}

		if (!path.isAccessible()) {
			throw new FileNotFoundException("No suitable connection available");
		}

		if (path.isIn("/")) {

			outputStream = new FileOutputStream(new File(path.getPath()));

		}
		else if (path.isIn("smb:/")) {

			outputStream = new SmbFileOutputStream(new SmbFile(path.getPathWithPassword()));

		}
		else if (path.isIn("http:/") || path.isIn("https:/")) {

			// For HTTP(S) the data becomes the body of a POST request; the connection is opened
			// before its body stream is taken.
			HttpURLConnection connection = (HttpURLConnection)(new URL(path.getPath())).openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.connect();

			outputStream = connection.getOutputStream();
			httpConnection = connection;
		}

		// Reached when the path matched none of the schemes above.
		if (outputStream == null) {
			throw new IOException("Problem obtaining output stream");
		}

		fd = new XenoFileDescriptor();
		// The descriptor's use count starts at one for this stream. getChannel adds one for the
		// channel, and close takes back one share for each, so both holders are released before
		// the count returns to its start.
		fd.incrementAndGetUseCount();
	}

  private static boolean isRunningFinalize() {
    Boolean val;
    if ((val = (Boolean) XenoFileOutputStream.runningFinalize.get()) != null)
      return val.booleanValue();
    return false;
  }
	
	/**
	 * Returns the <code>XenoFile</code> representing this file output stream.
	 * 
	 * @return a <code>XenoFile</code> object
	 */
	public XenoFile getPath() {
		return path;
	}

	/**
	 * Returns the unique <code>FileChannel</code> object associated with this file output stream.
	 * 
	 * @throws IOException if an I/O error occurs.
	 * 
	 */
  public XenoFileChannel getChannel () throws IOException {

    // Synchronized so concurrent first callers share one channel and the use count is raised only
    // once.
    synchronized (this) {
      if (channel == null && this.fd != null) {
        channel = new XenoFileChannel(this);
        fd.incrementAndGetUseCount();
      }
      
      return channel;
    }
  }

  /**
   * Closes this file output stream and releases any system resources associated with the stream.
   *
   */
  @Override
  public void close() throws IOException {

    // Checking and setting the flag under closeLock lets only the first caller run the release
    // steps; every later close returns at once.
    synchronized (closeLock) {
      if (closed) {
        return;
      }
      
      closed = true;
    }

    // The channel's share of the use count is dropped before the channel itself is closed; the
    // stream's own share follows.
    try {
      if (channel != null) {
        if (fd != null) {
          fd.decrementAndGetUseCount();
        }
        channel.implClose();
      }
    } finally {
      if (fd != null) {
        fd.decrementAndGetUseCount();
      }

      if (outputStream != null) {
        outputStream.close();
        outputStream = null;
        if (httpConnection != null) {
          // Reading the response sends the request body to the server.
          httpConnection.getResponseCode();
        }
      }
    }
  }

  /**
   * Ensures that the close method of this file output stream is called when there are no more references to it.
   * 
   * @throws IOException if an I/O error occurs.
   * @see pl.dranonia.io.XenoFileOutputStream#close()
   */
  @Override
  protected void finalize () throws Throwable {

    // Marks this thread as running close from finalize; isRunningFinalize reads the mark and
    // treats an unset value as false. The finally block clears it even when close throws.
    runningFinalize.set (Boolean.TRUE);
    try {
      close ();
    } finally {
      runningFinalize.set (Boolean.FALSE);
    }
    
    super.finalize ();
  }

  /**
   * Writes <code>b.length</code> bytes from the specified byte array to this file output stream.
   * 
   * @param b the data.
   * @exception IOException if an I/O error occurs.
   */

  @Override
  public void write (byte[] b) throws IOException {

    // While a channel is open, writes go through it and advance pointer by the bytes written;
    // otherwise they go to the underlying stream and pointer stays as it was.
    if (channel != null && channel.isOpen ()) {
      channel.write (b);
      pointer += b.length;
    } else {
      outputStream.write(b);
    }
  }

  /**
   * Writes <code>len</code> bytes from the specified byte array starting at offset <code>off</code> to this file output stream.
   *
   * @param b the data.
   * @param off the start offset in the data.
   * @param len the number of bytes to write.
   * @exception IOException if an I/O error occurs.
   */

  @Override
  public void write (byte[] b, int off, int len) throws IOException {

    if (channel != null && channel.isOpen ()) {
      channel.write (b, off, len);
      pointer += len;
    } else {
      outputStream.write(b, off, len);
    }
  }

  /**
   * Writes the specified byte to this file output stream. 
   *
   * @param b the byte to be written.
   * @exception IOException if an I/O error occurs.
   */

  @Override
  public void write (int b) throws IOException {

    if (channel != null && channel.isOpen ()) {
      channel.write (b);
      ++pointer;
    } else {
      outputStream.write(b);
    }
  }

  /**
   * Flushes this output stream.
   * 
   * @throws IOException
   */
  @Override
  public void flush () throws IOException {
    outputStream.flush();
  }
  
	/**
	 * Returns the <code>FileChannel</code> of the underlying local <code>FileOutputStream</code>.
	 */
	protected FileChannel getJavaFileChannel () {

    // Only valid for local paths: for SMB or HTTP streams the cast throws ClassCastException.
    return ((FileOutputStream) outputStream).getChannel();
	}

	/**
	 * Returns the current position for writing to this file output stream.
	 * 
	 * @return the current file pointer
	 */
	public long getFilePointer () {

		return pointer;
	}
}
