/* Stand-in for the IDE's panel asking the name of a new web form. */
package com.sun.jsfcl.xhtml;

import com.sun.rave.project.model.WebAppProject;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.openide.DialogDescriptor;

public class FormNamePanel extends JPanel {
    private final JTextField nameField;

    public FormNamePanel(WebAppProject project, String defaultName) {
        super(new BorderLayout(6, 0));
        nameField = new JTextField(defaultName, 20);
        add(new JLabel("Name:"), BorderLayout.WEST);
        add(nameField, BorderLayout.CENTER);
    }

    public void setDescriptor(DialogDescriptor descriptor) {
    }

    /** The name typed */
    public String getName() {
        return nameField == null ? super.getName() : nameField.getText().trim();
    }
}
