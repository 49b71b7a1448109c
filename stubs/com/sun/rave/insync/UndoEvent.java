/* Stand-in for the IDE's undoable edit: one model write lock. */
package com.sun.rave.insync;

public class UndoEvent {
    private final String description;

    public UndoEvent(String description) {
        this.description = description;
    }

    public String toString() {
        return "UndoEvent[" + description + "]";
    }
}
