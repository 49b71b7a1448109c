package com.sun.rave.navigation;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.lang.reflect.Field;

import javax.swing.JTextField;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;

/** Answers the editor's dialogs in a headless run, as the user would */
public class TestDialogDisplayer extends DialogDisplayer {
    /** The answer to the next confirmation */
    static Object answer = NotifyDescriptor.YES_OPTION;
    static NotifyDescriptor asked;
    /** The name typed into the next dialog, and the button pressed */
    static String typed;
    static Object pressed = DialogDescriptor.OK_OPTION;

    public Object notify(NotifyDescriptor descriptor) {
        asked = descriptor;
        return answer;
    }

    /** A headless run can make no window: the dialog is allocated without its constructor, and
     * showing it types the name and presses the button */
    public Dialog createDialog(DialogDescriptor descriptor) {
        try {
            Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            f.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe)f.get(null);
            TypingDialog dialog = (TypingDialog)unsafe.allocateInstance(TypingDialog.class);
            dialog.descriptor = descriptor;
            return dialog;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static class TypingDialog extends Dialog {
        DialogDescriptor descriptor;

        private TypingDialog() {
            super((Dialog)null);
        }

        @SuppressWarnings("deprecation")
        public void show() {
            type((Component)descriptor.getMessage());
            descriptor.setValue(pressed);
        }

        private static void type(Component c) {
            if (c instanceof JTextField) {
                ((JTextField)c).setText(typed);
            } else if (c instanceof Container) {
                for (Component child : ((Container)c).getComponents()) {
                    type(child);
                }
            }
        }
    }
}
