// Stand-in for the private jaudiotagger fork (not served): its InvalidAudioFrameException.
package org.jaudiotagger.audio.exceptions;

public class InvalidAudioFrameException extends Exception {

    public InvalidAudioFrameException(String message) {
        super(message);
    }
}
