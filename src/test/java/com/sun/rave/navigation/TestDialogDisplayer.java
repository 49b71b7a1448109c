package com.sun.rave.navigation;

import java.awt.Dialog;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;

/** Answers the editor's dialogs in a headless run, as the user would */
public class TestDialogDisplayer extends DialogDisplayer {
    /** The answer to the next confirmation */
    static Object answer = NotifyDescriptor.YES_OPTION;
    static NotifyDescriptor asked;

    public Object notify(NotifyDescriptor descriptor) {
        asked = descriptor;
        return answer;
    }

    public Dialog createDialog(DialogDescriptor descriptor) {
        throw new UnsupportedOperationException();
    }
}
