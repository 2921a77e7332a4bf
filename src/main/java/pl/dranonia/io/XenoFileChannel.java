/*
 * Wraps either a jcifs SmbRandomAccessFile or a java.nio FileChannel, chosen at construction from
 * the path of the owning stream or random-access file. Each operation tries the local channel
 * first, then the Samba handle, and throws "Not implemented" when neither is set. The Samba
 * constructors seek the new handle to the parent's file pointer, so the channel continues from the
 * parent's current position. Closing goes through the parent, which for an input stream calls back
 * into implClose. Transfers between channels that are not both local copy through an 8192-byte
 * heap buffer, using the read and write methods below.
 */
package pl.dranonia.io;

import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;

import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbRandomAccessFile;

public class XenoFileChannel {
    /**
     * At most one of sambaChannel and localChannel is set after construction; implClose nulls
     * both.
     */
    SmbRandomAccessFile sambaChannel = null;
    FileChannel localChannel = null;
    /**
     * Set true by each successful constructor branch and set false only by implClose; the read,
     * write and skipBytes methods check it first.
     */
    boolean open=false;
    /**
     * The owning stream or random-access file; close() delegates to it.
     */
    Object parent = null;
    /**
     * Position saved by mark() and restored by reset().
     */
    long mark = 0;
    private Object closeLock = new Object();

    /**
     * For Samba, opens a separate read-only handle and seeks it to the input stream's pointer. For
     * a local path, reuses the stream's own FileChannel, and a null channel throws.
     */
    protected XenoFileChannel(XenoFileInputStream parent) throws IOException {
        this.parent = parent;

        if (parent.getPath().isIn("smb:/")) {
            try {
                sambaChannel = new SmbRandomAccessFile(new SmbFile(parent.getPath().getPathWithPassword()), "r");
                sambaChannel.seek(parent.getFilePointer());
                open=true;
            } catch (MalformedURLException e) {
                // The URL error is replaced by an IOException that has no message and no cause.
                throw new IOException();
            }
        } else {
            localChannel = parent.getJavaFileChannel();
            if (localChannel == null) throw new IOException("Not implemented");
            open=true;
        }
    }

    /**
     * A Samba path opens a separate "rw" handle at the stream's pointer. A local path must start
     * with "/", and any other path throws.
     */
    protected XenoFileChannel(XenoFileOutputStream parent) throws IOException {
        this.parent = parent;

        if (parent.getPath().isIn("smb:/")) {
            try {
                sambaChannel = new SmbRandomAccessFile(new SmbFile(parent.getPath().getPathWithPassword()), "rw");
                sambaChannel.seek(parent.getFilePointer());
                open=true;
            } catch (MalformedURLException e) {
                throw new IOException();
            }

        } else if (parent.getPath().isIn("/")) {
            try {
                // Any exception from getJavaFileChannel becomes an IOException without a message.
                localChannel = parent.getJavaFileChannel();
                open=true;
            } catch (Exception e) {
                throw new IOException();
            }
        } else {
            throw new IOException("Not implemented");
        }

    }

    /**
     * Builds the Samba mode from the flags: both true gives "rw", readable only gives "r", and
     * writable only gives "w".
     */
    protected XenoFileChannel(boolean isReadable, boolean isWriteable, XenoRandomAccessFile parent) throws IOException {
        this.parent = parent;

        if (parent.getXenoFile().isIn("smb:/")) {
            String mode = "";
            if (isReadable) mode = "r";
            if (isWriteable) mode = mode + "w";
            try { //proba uzyskania rw
                SmbFile smbfile = new SmbFile(parent.getXenoFile().getPathWithPassword());
                sambaChannel = new SmbRandomAccessFile(smbfile, mode);
                sambaChannel.seek(parent.getFilePointer());
                open=true;
            } catch (SmbAuthException ae) {
                // access denied: fall back to read-only
                if (ae.getNtStatus() == -1073741790) {
                    // Reopens the same path with mode "r" and seeks to the parent's pointer, as
                    // the first attempt did.
                    SmbFile smbfile = new SmbFile(parent.getXenoFile().getPathWithPassword());
                    sambaChannel = new SmbRandomAccessFile(smbfile, "r");
                    sambaChannel.seek(parent.getFilePointer());
                    open=true;
                }
            } catch (MalformedURLException e) {
                Logger.e(e,"XFC problem");
                throw new IOException();
            }
        } else {
            localChannel = parent.getJavaFileChannel();
            if (localChannel == null) throw new IOException("Not implemented");
            open=true;
        }
    }

    /**
     * Only a local channel is flushed; for a Samba handle this does nothing.
     */
    public void force(boolean s) throws IOException {
        if (localChannel!=null) localChannel.force(s);
    }

    public long position() throws IOException {
        if (localChannel!=null) return localChannel.position();
        if (sambaChannel!=null) return sambaChannel.getFilePointer();
        throw new IOException("Not implemented");
    }

    /**
     * Returns this so calls can be chained, for both backends.
     */
    public XenoFileChannel position(long newPosition) throws IOException {
        if (localChannel!=null) {
            localChannel.position(newPosition);
            return this;
        }
        if (sambaChannel!=null){
            sambaChannel.seek(newPosition);
            return this;
        }
        throw new IOException("Not implemented");
    }

    /**
     * For Samba the size is the remote file length.
     */
    public long size() throws IOException {
        if (localChannel!=null) return localChannel.size();
        if (sambaChannel!=null) return sambaChannel.length();
        throw new IOException("Not implemented");
    }

    /**
     * When both ends are local, FileChannel.transferFrom does the work. Otherwise src is seeked to
     * position, and each chunk is written at this channel's current position.
     */
    public long transferFrom(XenoFileChannel src, long position,
                             long count)
            throws IOException {
        if (localChannel!=null && src.localChannel!=null) return localChannel.transferFrom(src.localChannel,position,count);
        else {
            ByteBuffer bb = ByteBuffer.allocate(8192);
            long bytes_read;
            long bytes_count = 0;

            src.position(position);
            while (bytes_count < count) {
                ((Buffer) bb).clear();
                ((Buffer) bb).limit((int) Math.min(bb.capacity(), count - bytes_count));
                bytes_read = src.read(bb);
                // A zero or negative read ends the copy early, so the result can be less than
                // count.
                if (bytes_read <= 0) break;
                ((Buffer) bb).flip();
                write(bb);
                bytes_count+=bytes_read;
            }
            return bytes_count;
        }
    }

    /**
     * The fallback reads from this channel starting at position and writes to target. It then
     * restores this channel's earlier position, so the caller's read position is unchanged.
     */
    public long transferTo(long position, long count,
                           XenoFileChannel target)
            throws IOException {
        if (localChannel!=null && target.localChannel!=null) return localChannel.transferTo(position,count,target.localChannel);
        else {
            ByteBuffer bb = ByteBuffer.allocate(8192);
            long bytes_read;
            long bytes_count = 0;
            long oldPosition = position();
            position(position);
            while (bytes_count < count) {
                ((Buffer) bb).clear();
                ((Buffer) bb).limit((int) Math.min(bb.capacity(), count - bytes_count));
                bytes_read = read(bb);
                if (bytes_read <= 0) break;
                ((Buffer) bb).flip();
                target.write(bb);
                bytes_count+=bytes_read;
            }
            position(oldPosition);
            return bytes_count;
        }
    }

    /**
     * Only a local file can be truncated; a Samba handle throws.
     */
    public XenoFileChannel truncate(long size) throws IOException {
        if (localChannel!=null) {
            localChannel.truncate(size);
            return this;
        } else {
            throw new IOException("Not implemented");
        }
    }

    /**
     * Delegates to tryLock with the same arguments.
     */
    public XenoFileLock lock(long position, long size,
                             boolean shared)
            throws IOException {
        return tryLock(position,size,shared);
    }

    /**
     * Shorthand for an exclusive lock with position 0 and size 0.
     */
    public XenoFileLock tryLock()
            throws IOException {
        return tryLock(0L,0L,false);
    }

    /**
     * Any failure while building the XenoFileLock is rethrown as an IOException with no message.
     */
    public XenoFileLock tryLock(long position, long size, boolean shared)
            throws IOException {
        try {
            return new XenoFileLock(this,position, size, shared);
        } catch (Exception e) {
            throw new IOException();
        }
    }

    public boolean isOpen(){
        return open;
    }

    /**
     * Clears open before closing the handles, then drops both references. After that, later reads
     * and writes fail the open check.
     */
    protected void implClose() throws IOException {
        open=false;
        if (sambaChannel!=null) sambaChannel.close();
        if (localChannel!=null) localChannel.close();
        sambaChannel=null;
        localChannel=null;
    }

    /**
     * Returns at once if already closed; otherwise it hands closing to the parent while holding
     * closeLock. For an XenoFileInputStream parent, that close calls implClose, which clears open.
     */
    public void close() throws IOException {
        synchronized (closeLock) {
            if (!open) {
                return;
            }
            if (parent!=null) {
                if (parent instanceof XenoFileInputStream) {
                    ((XenoFileInputStream) parent).close();
                }
                if (parent instanceof XenoFileOutputStream) {
                    ((XenoFileOutputStream) parent).close();
                }
                if (parent instanceof XenoRandomAccessFile) {
                    ((XenoRandomAccessFile) parent).close();
                }
            }


        }
    }

    /**
     * Saves the current position; if reading it fails, the previous mark stays.
     */
    public void mark(int marksize){
        try {
            mark=position();
        } catch (IOException e) {
        }
    }

    /**
     * Seeks back to the saved mark; a failing seek is printed, not thrown.
     */
    public void reset(){
        try {
            position(mark);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * For a local channel, moves the position forward by r and returns the distance actually
     * moved. For Samba, returns the result of skipBytes, with r narrowed to int.
     */
    public long skipBytes(long r) throws IOException {

        if (!open) {
            throw new ClosedChannelException();
        }
        if (localChannel!=null) {
            long oldPos = localChannel.position();
            localChannel.position(localChannel.position()+r);
            // FileChannel allows a position past the end of the file, so for a non-negative r this
            // equals r.
            return localChannel.position()-oldPos;
        }
        if (sambaChannel!=null) {
            long actualPointerPosition = sambaChannel.skipBytes((int) r);
            return actualPointerPosition;
        }
        throw new IOException("Not implemented");
    }

    /**
     * Memory mapping works only on a local FileChannel.
     */
    public ByteBuffer map(FileChannel.MapMode mapmode,
                          int position, int size)
            throws IOException {
        if (localChannel!=null)
            return localChannel.map(mapmode, position, size);
        else
            throw new IOException("Can't map this type of stream");
    }

    public int read() throws IOException {
        if (!open) {
            throw new ClosedChannelException();
        }
        if (localChannel!=null) {
            ByteBuffer b = ByteBuffer.allocate(1);
            // Reads one byte into a one-byte buffer; zero bytes or end of file both give -1.
            if (localChannel.read(b) <= 0) return -1;
            ((Buffer) b).flip();
            // Masks the signed byte to 0–255, so a stored 0xFF returns 255 rather than the
            // end-of-file value -1.
            return b.get() & 0xFF;
        }
        if (sambaChannel!=null) {
            return sambaChannel.read();
        }
        throw new IOException("Not implemented");
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (!open) {
            throw new ClosedChannelException();
        }
        if (localChannel!=null) {
            ByteBuffer bb = ByteBuffer.wrap(b, off, len);
            return localChannel.read(bb);
        }
        if (sambaChannel!=null) {
            return sambaChannel.read(b,off,len);
        }
        throw new IOException("Not implemented");
    }

    public int read(byte[] b) throws IOException {
        if (!open) {
            throw new ClosedChannelException();
        }
        if (localChannel!=null) {
            ByteBuffer bb = ByteBuffer.wrap(b);
            return localChannel.read(bb);
        }
        if (sambaChannel!=null) {
            return sambaChannel.read(b);
        }
        throw new IOException("Not implemented");
    }

    /**
     * The Samba branch fills the backing array from index 0 up to the limit, then sets position to
     * the count read. It therefore needs a heap buffer at position 0, as the transfer loops
     * provide after clear().
     */
    public int read(ByteBuffer out) throws IOException {
        if (!open) {
            throw new ClosedChannelException();
        }
        if (localChannel!=null) {
                return localChannel.read(out);
        }
        if (sambaChannel!=null) {
            int bytesread = sambaChannel.read(out.array(),0,out.limit());
            if (bytesread > 0) ((Buffer) out).position(bytesread);
            return bytesread;
        }
        throw new IOException("Not implemented");
    }

    /**
     * Reads at an absolute position. The Samba branch saves the pointer, seeks, reads, then seeks
     * back, so the channel position is unchanged.
     */
    public int read(ByteBuffer out, long position) throws IOException {
        if (!open) {
            throw new ClosedChannelException();
        }
        if (localChannel!=null) {
            return localChannel.read(out, position);
        }
        if (sambaChannel!=null) {
            long currpos = sambaChannel.getFilePointer();
            sambaChannel.seek(position);
            int bytesread = sambaChannel.read(out.array(),0,out.limit());
            if (bytesread > 0) ((Buffer) out).position(bytesread);
            sambaChannel.seek(currpos);
            return bytesread;
        }
        throw new IOException("Not implemented");
    }

    /**
     * The Samba branch writes array bytes 0 to limit and returns the limit, leaving the buffer's
     * position as it was. After flip() in the transfer loops, this is exactly the chunk just read.
     */
    public int write(ByteBuffer in) throws IOException {
        if (!open) {
            throw new ClosedChannelException();
        }
        if (localChannel!=null) {
            return localChannel.write(in);
        }
        if (sambaChannel!=null) {
            sambaChannel.write(in.array(),0,in.limit());
            return in.limit();
        }
        throw new IOException("Not implemented");
    }

    public int write(ByteBuffer in, long position) throws IOException {
        if (!open) {
            throw new ClosedChannelException();
        }
        if (localChannel!=null) {
            return localChannel.write(in, position);
        }
        if (sambaChannel!=null) {
            // Same save, seek and restore as the positional read, so the current pointer is not
            // moved.
            long currpos = sambaChannel.getFilePointer();
            sambaChannel.seek(position);
            sambaChannel.write(in.array(),0,in.limit());
            sambaChannel.seek(currpos);
            return in.limit();
        }
        throw new IOException("Not implemented");
    }

    /**
     * These byte-array and int writes do nothing, rather than throw, when neither backend is set.
     */
    public void write(byte[] b) throws IOException {
        if (!open) {
            throw new ClosedChannelException();
        }
        if (localChannel!=null) {
            ByteBuffer bb = ByteBuffer.wrap(b);
            localChannel.write(bb);
        } else if (sambaChannel!=null) {
            sambaChannel.write(b);
        }
    }

    public void write(byte[] b, int off, int len) throws IOException {
        if (!open) {
            throw new ClosedChannelException();
        }
        if (localChannel!=null) {
            ByteBuffer bb = ByteBuffer.wrap(b, off, len);
            localChannel.write(bb);
        } else if (sambaChannel!=null) {
            sambaChannel.write(b, off, len);
        }
    }

    /**
     * Only the low eight bits of b are written.
     */
    public void write(int b) throws IOException {
        if (!open) {
            throw new ClosedChannelException();
        }
        if (localChannel!=null) {
            ByteBuffer bb = ByteBuffer.allocate(1);
            bb.put((byte)b);
            ((Buffer) bb).flip();
            localChannel.write(bb);
        } else if (sambaChannel!=null) {
            sambaChannel.write(b);
        }
    }

    /**
     * The Samba branch writes each buffer from index 0 to its limit in turn and returns length, a
     * count of buffers, not of bytes.
     */
    public long write(ByteBuffer[] bb, int bb_offset, int length) throws IOException {
        if (!open) {
            throw new ClosedChannelException();
        }
        if (localChannel!=null) {
            return localChannel.write(bb,bb_offset,length);
        }
        if (sambaChannel!=null) {
            for (int i = bb_offset;i < bb_offset+length; i++) {
                sambaChannel.write(bb[i].array(), 0, bb[i].limit());
            }
            return length;
        }
        throw new IOException("Not implemented");
    }

    /**
     * Encodes s as UTF-8, so a non-ASCII character takes more than one byte.
     */
    public void writeBytes(String s) throws IOException {
        if (!open) {
            throw new ClosedChannelException();
        }
        if (localChannel!=null) {
            ByteBuffer bb = ByteBuffer.wrap(s.getBytes("UTF-8"));
            localChannel.write(bb);
        } else if (sambaChannel!=null) {
            sambaChannel.write(s.getBytes("UTF-8"));
        } else {
            throw new IOException("Not implemented");
        }
    }
}
