// Stand-in for the private jaudiotagger fork (not served): its TagException.
package org.jaudiotagger.tag;

public class TagException extends Exception {

    public TagException(String message) {
        super(message);
    }
}
