// Stand-in for the private jaudiotagger fork (not served): its FieldDataInvalidException.
package org.jaudiotagger.tag;

public class FieldDataInvalidException extends TagException {

    public FieldDataInvalidException(String message) {
        super(message);
    }
}
