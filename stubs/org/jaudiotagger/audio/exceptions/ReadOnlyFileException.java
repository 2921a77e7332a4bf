// Stand-in for the private jaudiotagger fork (not served): its ReadOnlyFileException.
package org.jaudiotagger.audio.exceptions;

public class ReadOnlyFileException extends Exception {

    public ReadOnlyFileException(String message) {
        super(message);
    }
}
