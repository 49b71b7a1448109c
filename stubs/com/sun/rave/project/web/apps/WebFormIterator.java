/* Stand-in for the IDE's new web form wizard: only its name check. */
package com.sun.rave.project.web.apps;

import com.sun.rave.project.model.WebAppProject;

import org.openide.util.BaseUtilities;

public class WebFormIterator {
    /** A Java identifier that names no existing page */
    public static boolean isValidName(WebAppProject project, String name) {
        return name != null && BaseUtilities.isJavaIdentifier(name)
            && project.getWebFolder().getFileObject().getFileObject(name, "jsp") == null;
    }
}
