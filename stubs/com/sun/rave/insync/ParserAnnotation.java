/* Stand-in for the IDE's parse error annotation: one parse error. */
package com.sun.rave.insync;

public class ParserAnnotation {
    private final String message;
    private final int line;

    public ParserAnnotation(String message, int line) {
        this.message = message;
        this.line = line;
    }

    public String toString() {
        return line + ": " + message;
    }
}
