/* Stand-in for the IDE's data loader of pages (.jsp), fragments (.jspf) and backing classes
 * (.java): their data objects open in a plain read-only window, and pages and fragments also
 * carry a DesignViewsCookie. Registered in META-INF/services. */
package com.sun.rave.designer;

import java.io.IOException;

import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObjectExistsException;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.UniFileLoader;

public class JspDataLoader extends UniFileLoader {

    public JspDataLoader() {
        super("com.sun.rave.designer.JspDataObject");
    }

    protected void initialize() {
        super.initialize();
        getExtensions().addExtension("jsp");
        getExtensions().addExtension("jspf");
        getExtensions().addExtension("java");
    }

    protected MultiDataObject createMultiObject(FileObject primaryFile)
        throws DataObjectExistsException, IOException {
        return new JspDataObject(primaryFile, this);
    }
}
