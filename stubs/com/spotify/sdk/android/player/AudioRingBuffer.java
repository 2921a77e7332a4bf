// Stand-in for the Spotify Android SDK (not served, native): a working ring buffer of PCM shorts.
package com.spotify.sdk.android.player;

public class AudioRingBuffer {
    private final short[] bufor;
    private int początek;
    private int ile;

    public AudioRingBuffer(int capacity) {
        bufor = new short[capacity];
    }

    /** Appends as many of the first numFrames shorts as fit; returns how many were taken. */
    public synchronized int write(short[] frames, int numFrames) {
        int n = Math.min(numFrames, bufor.length - ile);
        for (int i = 0; i < n; i++) {
            bufor[(początek + ile + i) % bufor.length] = frames[i];
        }
        ile += n;
        return n;
    }

    /** Copies up to dest.length buffered shorts into dest without removing them; returns the count. */
    public synchronized int peek(short[] dest) {
        int n = Math.min(dest.length, ile);
        for (int i = 0; i < n; i++) {
            dest[i] = bufor[(początek + i) % bufor.length];
        }
        return n;
    }

    /** Drops up to count shorts from the head. */
    public synchronized void remove(int count) {
        int n = Math.min(Math.max(count, 0), ile);
        początek = (początek + n) % bufor.length;
        ile -= n;
    }

    public synchronized void clear() {
        początek = 0;
        ile = 0;
    }
}
