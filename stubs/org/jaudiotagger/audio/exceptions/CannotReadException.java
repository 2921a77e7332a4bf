// Stand-in for the private jaudiotagger fork (not served): its CannotReadException.
package org.jaudiotagger.audio.exceptions;

public class CannotReadException extends Exception {

    public CannotReadException(String message) {
        super(message);
    }
}
