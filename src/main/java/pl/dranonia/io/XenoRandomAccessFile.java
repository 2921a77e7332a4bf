/*
 * Wraps a local, SMB or HTTP(S) file behind one DataInput/DataOutput API, picking the backend once
 * in the constructor from the path's prefix. Local and SMB files get a random-access handle;
 * HTTP(S) files get an input stream, an output stream and file info from a new XenoHttpClient. The
 * byte-level read, write, seek and skip methods try an open XenoFileChannel first, then the local
 * handle, then the SMB handle, and otherwise throw IOException, so HTTP(S) instances only work
 * through a channel. A shared XenoFileDescriptor use count goes up once at construction and once
 * when getChannel creates the channel, and close undoes both.
 */
package pl.dranonia.io;

import com.orhanobut.logger.Logger;

import java.io.Closeable;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbRandomAccessFile;

import pl.dranonia.net.RemoteFileInfo;
import pl.dranonia.net.XenoHttpClient;

/**
 * This class provides a way to access files regardless of type (root/samba/http). It supports both
 * reading and writing.
 */
public class XenoRandomAccessFile implements DataInput, DataOutput, Closeable {
  // underlying local/smb stream
  RandomAccessFile localRaf = null;
  SmbRandomAccessFile sambaRaf = null;
  InputStream otherIs = null; // get the data
  OutputStream otherOs = null; // send the data

  // current file
  XenoFile path = null;

  /**
   * Created lazily by getChannel. While it exists and is open, the byte read, write, seek and skip
   * calls go through it instead of the backend.
   */
  XenoFileChannel channel = null;

  // locks / synch. objects
  private Object closeLock = new Object();

  // an open/closed stream flag
  private volatile boolean closed = false;

  /**
   * Filled from the HTTP client after both streams have opened; stays null for local and SMB
   * files.
   */
  private RemoteFileInfo rfi = null;

  /** Open mode of this stream. */
  String mode;

  /**
   * Assigned only after a backend has opened, so a constructor that throws never takes a use
   * count.
   */
  private XenoFileDescriptor fd;

  /**
   * Opens the given file with the given access mode.
   */
  public XenoRandomAccessFile(XenoFile file, String mode) throws FileNotFoundException {

    // path is dereferenced on the next line without a null check, so a null file fails with
    // NullPointerException.
    path = file;
    this.mode = mode;

    // Checked before any backend is opened, so an inaccessible file leaves nothing to close.
    if (!path.isAccessible()) {
      throw new FileNotFoundException("No suitable connection available");
    }

    // "/" is tested first, so a path that matches it never reaches the smb or http branches.
    if (path.isIn("/")) {

      // java.io.RandomAccessFile accepts only "r", "rw", "rws" or "rwd" and throws
      // IllegalArgumentException for any other mode.
      localRaf = new RandomAccessFile(path.getPath(), this.mode);

    } else if (file.isIn("smb://")) {

      try {

        // The path with its embedded password is used so jcifs receives the credentials inside the
        // smb URL.
        sambaRaf = new SmbRandomAccessFile(new SmbFile(path.getPathWithPassword()), this.mode);

      } catch (SmbException e) {
        // Each SMB failure becomes a FileNotFoundException with no message or cause, keeping the
        // constructor's declared exception type.
        throw new FileNotFoundException();
      } catch (MalformedURLException e) {
        throw new FileNotFoundException();
      } catch (UnknownHostException e) {
        throw new FileNotFoundException();
      }

    } else if (path.isIn("http:/") || path.isIn("https:/")) {

      XenoHttpClient client = new XenoHttpClient();

      try {

        // The input stream is opened before the output stream; if the second call fails, the first
        // stream is still closed by the catch block below.
        otherIs = client.getInputStream(path.getPath());
        otherOs = client.getOutputStream(path.getPath());
        rfi = client.getFileInfo();

      } catch (IOException e) {
        // closeQuietly accepts null, so this cleanup works no matter which of the two calls
        // failed.
        closeQuietly(otherIs);
        closeQuietly(otherOs);
        throw new FileNotFoundException();
      }

    } else {

      // Any path that is not local, smb, http or https is rejected here.
      throw new FileNotFoundException();

    }

    fd = new XenoFileDescriptor();
    fd.incrementAndGetUseCount();
  }

  /**
   * @see java.io.RandomAccessFile#getChannel()
   */
  public XenoFileChannel getChannel() throws IOException {
    // Locking on this makes concurrent callers share one channel and bumps the use count only
    // once.
    synchronized (this) {
      if (channel == null && fd != null) {
        // The second flag comes from path.canWrite(), and the channel is handed this instance.
        channel = new XenoFileChannel(true, path.canWrite(), this);
        fd.incrementAndGetUseCount();
      }

      return channel;
    }
  }

  /**
   * After a successful constructor fd is never null, so this IOException is thrown only if
   * construction failed partway.
   */
  public XenoFileDescriptor getFD() throws IOException {
    if (fd != null)
      return fd;

    throw new IOException();
  }

  /**
   * @see java.io.RandomAccessFile#getFilePointer()
   */
  public long getFilePointer() throws IOException {
    // Unlike read and seek, this checks only that a channel exists, so once one is created the
    // position always comes from it, even after it is closed.
    if (channel != null) {
      return channel.position();
    } else if (localRaf != null) {
      return localRaf.getFilePointer();
    } else if (sambaRaf != null) {
      return sambaRaf.getFilePointer();
    } else {
      // HTTP(S) instances have neither handle, so they reach this branch when they have no
      // channel.
      throw new IOException();
    }
  }

  /**
   * @see java.io.RandomAccessFile#close()
   */
  @Override
  public void close() throws IOException {

    // Testing and setting the flag under closeLock lets exactly one caller run the release steps;
    // later or concurrent calls return at once.
    synchronized (closeLock) {
      if (closed) {
        return;
      }
      closed = true;
    }

    // The channel's share of the use count is released before the channel closes; the construction
    // share is released last, after the backend.
    if (channel != null) {
      if (fd != null) {
        fd.decrementAndGetUseCount();
      }
      channel.implClose();
    }

    if (localRaf != null) {
      localRaf.close();
    } else if (sambaRaf != null) {
      sambaRaf.close();
    } else {
      // For HTTP(S) both streams are closed and any IOException is ignored, while local and SMB
      // close errors propagate to the caller.
      closeQuietly(otherIs);
      closeQuietly(otherOs);
    }

    if (fd != null) {
      fd.decrementAndGetUseCount();
    }
  }

  /**
   * @see java.io.RandomAccessFile#length()
   */
  public long length() throws IOException {
    // Length ignores any channel and is available only for local and SMB backends.
    if (localRaf != null) {
      return localRaf.length();
    } else if (sambaRaf != null) {
      return sambaRaf.length();
    } else {
      throw new IOException();
    }
  }

  /**
   * @see java.io.RandomAccessFile#seek(long)
   */
  public void seek(long pos) throws IOException {

    // an open channel takes over positioning
    if (channel != null && channel.isOpen()) {
      channel.position(pos);
    }
    else if (localRaf != null) {
      // Reached only when there is no channel or it is closed.
      localRaf.seek(pos);
    } else if (sambaRaf != null) {
      sambaRaf.seek(pos);
    } else {
      throw new IOException();
    }
  }

  /**
   * @see java.io.RandomAccessFile#skipBytes(int)
   */
  public int skipBytes(int n) throws IOException {
    if (channel != null && channel.isOpen()) {
      // The channel's result is narrowed to int to match the DataInput signature.
      return (int) channel.skipBytes(n);
    } else if (localRaf != null) {
      return localRaf.skipBytes(n);
    } else if (sambaRaf != null) {
      return sambaRaf.skipBytes(n);
    } else {
      throw new IOException();
    }
  }

  protected XenoFile getXenoFile() {
    return path;
  }

  /**
   * Ignores null and swallows IOException, so cleanup can go on after one stream fails.
   */
  private static void closeQuietly(Closeable c) {
    if (c == null) {
      return;
    }
    try {
      c.close();
    } catch (IOException ignored) {
    }
  }

  /**
   * Only a local file has a java.nio channel; SMB and HTTP(S) instances get null.
   */
  protected FileChannel getJavaFileChannel() {

    if (localRaf != null) {
      return localRaf.getChannel();
    }

    return null;
  }

  /**
   * Set the length of this file.
   *
   * @param newLength
   * 			The desired length of the file
   * 
   * @exception	IOException
   * 				If an I/O error occurs
   */
  public void setLength(long newLength) throws IOException {

    // Like length, this bypasses the channel and goes straight to the backend.
    if (localRaf != null) {
      localRaf.setLength(newLength);
    } else if (sambaRaf != null) {
      sambaRaf.setLength(newLength);
    } else {
      throw new IOException();
    }
  }

  /**
   * Returns the byte as 0..255 or -1 at end of file; the channel, local, SMB, else IOException
   * order here is used by every byte-level method.
   */
  public int read() throws IOException {

    // an open channel takes precedence
    if (channel != null && channel.isOpen()) {

      return channel.read();

    }
    // however if the channel was closed, its safe to use the inside streams
    else if (localRaf != null) {

      return localRaf.read();

    } else if (sambaRaf != null) {

      return sambaRaf.read();

    } else {

      throw new IOException();

    }
  }

  /**
   * @see java.io.RandomAccessFile#read(byte[])
   */
  public int read(byte[] buffer) throws IOException {

    if (channel != null && channel.isOpen()) {

      return channel.read(buffer);

    }
    else if (localRaf != null) {

      return localRaf.read(buffer);

    } else if (sambaRaf != null) {

      return sambaRaf.read(buffer);

    } else {

      throw new IOException();

    }
  }

  /**
   * @see java.io.RandomAccessFile#read(byte[], int, int)
   */
  public int read(byte[] buffer, int offset, int length) throws IOException {

    if (channel != null && channel.isOpen()) {
      return channel.read(buffer, offset, length);
    } else if (localRaf != null) {
      return localRaf.read(buffer, offset, length);
    } else if (sambaRaf != null) {
      return sambaRaf.read(buffer, offset, length);
    } else {
      throw new IOException();
    }
  }

  @Override
  public void readFully(byte b[]) throws IOException {

    // Short reads are repeated with the remaining space until the buffer is full; if read returns
    // -1 first, EOFException is thrown. Example: for a 10-byte buffer, reads of 4 and then 6 bytes
    // fill it in two passes. An empty buffer ends after one zero-length read.
    int howMuch = 0;
    int retval = 0;

    do {
      retval = read(b, howMuch, b.length - howMuch);
      if (retval == -1) {
        throw new EOFException();
      }
      howMuch += retval;

      // that's it..
      if (howMuch >= b.length || retval == -1) {
        break;
      }
    }
    while (true);
  }

  /**
   * Reads exactly len bytes from this file.
   *
   * @param b the buffer into which the data is read.
   * @param off the start offset of the data.
   * @param len the number of bytes to be read.
   * @exception IOException if an I/O error occurs.
   */
  @Override
  public void readFully(byte b[], int off, int len) throws IOException {

    // Example: with off 5 and len 8, a first read of 3 bytes fills b[5..7]; the next call reads
    // into b[8] asking for the 5 still missing, and the loop ends once howMuch reaches 8.
    int howMuch = 0;
    int retval = 0;

    do {

      // Each pass asks only for the bytes still missing, starting just after those already read.
      retval = read(b, off + howMuch, len - howMuch);
      if (retval == -1) {
        // Hitting end of file before len bytes arrive throws, leaving the bytes read so far in b.
        throw new EOFException();
      }
      howMuch += retval;

      // that's it..
      if (howMuch >= len || retval == -1) {
        break;
      }

    }
    while (true);

  }

  @Override
  public byte readByte() throws IOException {
    int value;
    if (channel != null && channel.isOpen()) {
      value = channel.read();
    } else if (localRaf != null) {
      value = localRaf.read();
    } else if (sambaRaf != null) {
      value = sambaRaf.read();
    } else {
      throw new IOException();
    }
    // A negative value means end of file, which DataInput reports as EOFException rather than a
    // value.
    if (value < 0) {
      throw new EOFException();
    }
    // The cast keeps the low 8 bits, so an unsigned 200 comes back as -56.
    return (byte) value;
  }

  /**
   * @see java.io.RandomAccessFile#write(byte[])
   */
  @Override
  public void write(byte[] buffer) throws IOException {

    // an open channel takes precedence
    if (channel != null && channel.isOpen()) {

      // The whole array is written through the first backend that applies; nothing is written to
      // any other.
      channel.write(buffer);

    }
    // however if the channel was closed, its safe to use the inside streams
    else if (localRaf != null) {

      localRaf.write(buffer);

    } else if (sambaRaf != null) {

      sambaRaf.write(buffer);

    } else {

      throw new IOException();

    }
  }

  /**
   * @see java.io.RandomAccessFile#write(int)
   */
  @Override
  public void write(int oneByte) throws IOException {
    if (channel != null && channel.isOpen()) {
      // The local and SMB handles write only the low 8 bits of oneByte, so 0x1FF is written as
      // 0xFF.
      channel.write(oneByte);
    } else if (localRaf != null) {
      localRaf.write(oneByte);
    } else if (sambaRaf != null) {
      sambaRaf.write(oneByte);
    } else {
      throw new IOException();
    }
  }

  /**
   * @see java.io.RandomAccessFile#write(byte[], int, int)
   */
  @Override
  public void write(byte[] buffer, int offset, int count) throws IOException {

    if (channel != null && channel.isOpen()) {
      channel.write(buffer, offset, count);
    } else if (localRaf != null) {
      localRaf.write(buffer, offset, count);
    } else if (sambaRaf != null) {
      sambaRaf.write(buffer, offset, count);
    } else {
      throw new IOException();
    }
  }

  /**
   * @see java.io.RandomAccessFile#writeByte(int)
   */
  @Override
  public void writeByte(int val) throws IOException {

    // Same routing and low-8-bit rule as write(int).
    if (channel != null && channel.isOpen()) {
      channel.write(val);
    } else if (localRaf != null) {
      localRaf.write(val);
    } else if (sambaRaf != null) {
      sambaRaf.write(val);
    } else {
      throw new IOException();
    }
  }

  /**
   * @see java.io.RandomAccessFile#writeBytes(java.lang.String)
   */
  public void writeBytes(String val) throws IOException, Error {

    if (channel != null && channel.isOpen()) {
      channel.writeBytes(val);
    } else if (localRaf != null) {
      localRaf.writeBytes(val);
    } else if (sambaRaf != null) {
      sambaRaf.writeBytes(val);
    } else {
      throw new IOException();
    }
  }

  @Override
  public void writeBoolean(boolean val) throws IOException, Error {
    Logger.d("[XenoRandomAccessFile] writeBoolean() - EMPTY!");
    throw new Error();
  }

  @Override
  public void writeChar(int val) throws IOException, Error {
    Logger.d("[XenoRandomAccessFile] writeChar() - EMPTY!");
    throw new Error();
  }

  @Override
  public void writeChars(String val) throws IOException, Error {
    Logger.d("[XenoRandomAccessFile] writeChars() - EMPTY!");
    throw new Error();
  }

  @Override
  public void writeDouble(double val) throws IOException, Error {
    Logger.d("[XenoRandomAccessFile] writeDouble() - EMPTY!");
    throw new Error();
  }

  @Override
  public void writeFloat(float val) throws IOException, Error {
    Logger.d("[XenoRandomAccessFile] writeFloat() - EMPTY!");
    throw new Error();
  }

  @Override
  public void writeInt(int val) throws IOException, Error {
    Logger.d("[XenoRandomAccessFile] writeInt() - EMPTY!");
    throw new Error();
  }

  @Override
  public void writeLong(long val) throws IOException, Error {
    Logger.d("[XenoRandomAccessFile] writeLong() - EMPTY!");
    throw new Error();
  }

  @Override
  public void writeShort(int val) throws IOException, Error {
    Logger.d("[XenoRandomAccessFile] writeShort() - EMPTY!");
    throw new Error();
  }

  @Override
  public void writeUTF(String val) throws IOException, Error {
    Logger.d("[XenoRandomAccessFile] writeUTF() - EMPTY!");
    throw new Error();
  }

  @Override
  public boolean readBoolean() throws IOException, Error {
    Logger.d("[XenoRandomAccessFile] readBoolean() - EMPTY!");
    throw new Error();
  }

  @Override
  public char readChar() throws IOException, Error {
    Logger.d("[XenoRandomAccessFile] readChar() - EMPTY!");
    throw new Error();
  }

  @Override
  public double readDouble() throws IOException, Error {
    Logger.d("[XenoRandomAccessFile] readDouble() - EMPTY!");
    throw new Error();
  }

  @Override
  public float readFloat() throws IOException, Error {
    Logger.d("[XenoRandomAccessFile] readFloat() - EMPTY!");
    throw new Error();
  }

  @Override
  public int readInt() throws IOException, Error {
    Logger.d("[XenoRandomAccessFile] readInt() - EMPTY!");
    throw new Error();
  }

  @Override
  public String readLine() throws IOException, Error {
    Logger.d("[XenoRandomAccessFile] readLine() - EMPTY!");
    throw new Error();
  }

  @Override
  public long readLong() throws IOException, Error {
    Logger.d("[XenoRandomAccessFile] readLong() - EMPTY!");
    throw new Error();
  }

  @Override
  public short readShort() throws IOException, Error {
    Logger.d("[XenoRandomAccessFile] readShort() - EMPTY!");
    throw new Error();
  }

  @Override
  public String readUTF() throws IOException, Error {
    Logger.d("[XenoRandomAccessFile] readUTF() - EMPTY!");
    throw new Error();
  }

  @Override
  public int readUnsignedByte() throws IOException, Error {
    Logger.d("[XenoRandomAccessFile] readUnsignedByte() - EMPTY!");
    throw new Error();
  }

  @Override
  public int readUnsignedShort() throws IOException, Error {
    Logger.d("[XenoRandomAccessFile] readUnsignedShoty() - EMPTY!");
    throw new Error();
  }
}
