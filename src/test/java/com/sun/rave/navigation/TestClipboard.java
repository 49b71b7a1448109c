package com.sun.rave.navigation;

import java.awt.datatransfer.Clipboard;

/** The clipboard the IDE host puts in the lookup; a headless run has no system clipboard */
public class TestClipboard extends Clipboard {
    public TestClipboard() {
        super("test");
    }
}
