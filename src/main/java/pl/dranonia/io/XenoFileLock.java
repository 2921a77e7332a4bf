package pl.dranonia.io;

/**
 * A lock on a region of a XenoFileChannel, as XenoFileChannel.tryLock builds it.
 */
public class XenoFileLock {
    public final XenoFileChannel channel;
    public final long position;
    public final long size;
    public final boolean shared;

    public XenoFileLock(XenoFileChannel channel, long position, long size, boolean shared) {
        this.channel = channel;
        this.position = position;
        this.size = size;
        this.shared = shared;
    }
}
