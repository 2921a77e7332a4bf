/*
 * Keeps an atomic use count that streams raise and lower as they and their channels open and
 * close; valid() is true only when fd is not -1.
 */
package pl.dranonia.io;

import java.util.concurrent.atomic.AtomicInteger;

public final class XenoFileDescriptor {

    private int fd = -1; // default stating state

    private AtomicInteger useCount =  new AtomicInteger();

    public boolean valid() {
        return (fd != -1);
    }

    int incrementAndGetUseCount(){
        return useCount.incrementAndGet();
    }

    int decrementAndGetUseCount(){
        return useCount.decrementAndGet();
    }


}
