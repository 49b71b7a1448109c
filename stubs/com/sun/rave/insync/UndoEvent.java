/* Stand-in for the IDE's undoable edit: one model write lock. */
package com.sun.rave.insync;

public class UndoEvent {

    public UndoEvent(String description) {
    }
}
