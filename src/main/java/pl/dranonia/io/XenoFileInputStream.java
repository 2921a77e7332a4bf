/*
 * Opens a byte stream for a XenoFile by its path prefix. HTTP paths use XenoHttpClient with
 * optional basic credentials, unless XenoAmp blocks the internet; Samba paths use jcifs; "/" paths
 * use FileInputStream. Reads go to the underlying stream until getChannel creates a
 * XenoFileChannel; while that channel is open, reads, skip, mark and reset go through it. Only
 * channel reads advance the pointer. Closing shuts the channel's handles and then the wrapped
 * stream, once.
 */
package pl.dranonia.io;

import com.orhanobut.logger.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.nio.channels.FileChannel;

import jcifs.smb.SmbFileInputStream;

import pl.dranonia.net.XenoHttpClient;
import pl.dranonia.xenoamp.XenoAmp;

public class XenoFileInputStream extends InputStream {

    XenoFile path =null;
    InputStream inputStream = null;
    XenoFileChannel channel = null;
    private Object closeLock = new Object();
    /**
     * Set once under closeLock, so only the first close does the shutdown.
     */
    private volatile boolean closed = false;
    /**
     * Per-thread flag, true only while finalize runs close on this thread.
     */
    private static ThreadLocal<Boolean> runningFinalize =
            new ThreadLocal<Boolean>();

    private static boolean isRunningFinalize() {
        Boolean val;
        if ((val = runningFinalize.get()) != null)
            return val.booleanValue();
        return false;
    }

    /**
     * Counts bytes consumed through the channel only; reads that go to inputStream leave it
     * unchanged. The channel's Samba constructor seeks to this value.
     */
    private long pointer =0;
    private long mark =0;
    private String user = null;
    private String spass = null;
    /**
     * Use count starts at 1 for the stream and rises by 1 when a channel is created.
     */
    private XenoFileDescriptor fd;


    public XenoFileInputStream(XenoFile f) throws IOException {
        this(f,null,null);
    }

    public XenoFileInputStream(XenoFile path, String user, String spass) throws IOException {
        this.user=user;
        this.spass=spass;

        this.path = path;

        // Checked before any branch, so an inaccessible path throws FileNotFoundException.
        if (!path.isAccessible()) throw new FileNotFoundException("No suitable connection available");

        if (this.path.isIn("http")) {
            try {
                // With the internet blocked, no client is made and inputStream stays null, so the
                // check below throws.
                if (!XenoAmp.Companion.getBlockInternet()) {
                    XenoHttpClient httpdl = new XenoHttpClient();
                    if ((user != null) && (spass != null)) {
                        httpdl.setBasicHttpCreds(user, spass);
                    }
                    inputStream = httpdl.getInputStream(path.getPath());
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new IOException();
            }
        } else if (this.path.isIn("smb:/")) {
            try {
                inputStream = new SmbFileInputStream(path.getPathWithPassword());
            } catch (MalformedURLException e1) {
                Logger.e(e1,"Get input stream:");
                throw new IOException();
            }
        } else if (this.path.isIn("/")) {
            try {
                inputStream = new FileInputStream(path.getPath());
            } catch (FileNotFoundException e) {
                Logger.d("Get input sream: brak pliku");
                throw e;
            }
        }

        // Also throws for a path that matches none of the three prefixes.
        if (inputStream==null) throw new IOException("Problem obtaining input stream");

        this.fd = new XenoFileDescriptor();
        this.fd.incrementAndGetUseCount();
    }

    public XenoFile getPath(){
        return path;
    }

    /**
     * Creates the channel once, under this object's lock; later calls return the same instance,
     * even after it has closed.
     */
    public XenoFileChannel getChannel() throws IOException {
        synchronized (this) {
            if (channel == null) {
                if (fd!=null) {
                    channel = new XenoFileChannel(this);
                    fd.incrementAndGetUseCount();
                }
            }
            return channel;
        }
    }

    @Override
    public int available()
            throws IOException {
            return inputStream.available();
    }

    /**
     * Closes the channel's handles before the wrapped stream and lowers the use count once for
     * each, so a stream with a channel goes from 2 to 0.
     */
    @Override
    public void close() throws IOException {
        synchronized (closeLock) {
            if (closed) {
                return;
            }
            closed = true;
        }

        try {
            if (channel != null) {
                if (fd!=null) fd.decrementAndGetUseCount();
                channel.implClose();
            }
        } finally {
            if (fd!=null) fd.decrementAndGetUseCount();

            // During finalize, the wrapped stream is left unclosed.
            if (!isRunningFinalize() && inputStream!=null) {
                inputStream.close();
                inputStream = null;
            }
        }
    }

    public boolean markSupported() {
            return inputStream.markSupported();

    }

    /**
     * Marks whichever source is active and records the pointer, so reset can restore both.
     */
    public synchronized void mark(int m) {
        if (channel!=null && channel.isOpen()) channel.mark(m);
        else inputStream.mark(m);
        mark=pointer;
    }

    public synchronized void reset() throws IOException{
        if (channel!=null && channel.isOpen()) channel.reset();
        else inputStream.reset();
        pointer=mark;
    }

    /**
     * Counts a byte in pointer only when the channel returns one rather than -1.
     */
    public int read()
            throws IOException {
        if (channel!=null && channel.isOpen()) {
            int red= channel.read();
            if (red!=-1) pointer++;
            return red;
        }
            else return inputStream.read();
    }

    public int read(byte[] b)
            throws IOException {
            if (channel!=null && channel.isOpen()) {
            int red= channel.read(b);
            if (red>0) pointer+=red;
            return red;
        }
            else return inputStream.read(b);
    }

    public int read(byte[] b, int off, int s_b)
            throws IOException {
            if (channel!=null && channel.isOpen()) {
            int red= channel.read(b,off,s_b);
                if (red>0) pointer+=red;
            return red;
        }
            else return inputStream.read(b, off, s_b);
    }

    /**
     * Adds the channel's actual skip distance to pointer.
     */
    public long skip(long r)  throws IOException {
            if (channel!=null && channel.isOpen()) {
            long red= channel.skipBytes(r);
                pointer+=red;
                return red;
                }
            else return inputStream.skip(r);
    }

    @Override
    protected void finalize() throws Throwable {
        runningFinalize.set(Boolean.TRUE);
        try {
            close();
        } finally {
            runningFinalize.set(Boolean.FALSE);
        }
        super.finalize();
    }

    /**
     * Needs a stream opened from a local path, since the cast requires a FileInputStream.
     */
    protected FileChannel getJavaFileChannel (){
        return ((FileInputStream)inputStream).getChannel();
    }

    public long getFilePointer(){
        return pointer;
    }

}
