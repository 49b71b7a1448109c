/* Stand-in for the IDE's project item: one file of an open project. */
package com.sun.rave.project.model;

import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectNotFoundException;

public class GenericItem {
    protected final WebAppProject project;
    protected final FileObject file;

    GenericItem(WebAppProject project, FileObject file) {
        this.project = project;
        this.file = file;
    }

    static GenericItem create(WebAppProject project, FileObject file) {
        return file.isFolder() ? new GenericFolder(project, file) : new GenericItem(project, file);
    }

    /** The item of the data object's file in the open project that holds it, or null */
    public static GenericItem findItem(DataObject d) {
        FileObject f = d.getPrimaryFile();
        synchronized (WebAppProject.class) {
            for (int i = 0; i < WebAppProject.OPEN.size(); i++) {
                WebAppProject p = (WebAppProject)WebAppProject.OPEN.get(i);
                if (FileUtil.isParentOf(p.dir, f)) {
                    return create(p, f);
                }
            }
        }
        return null;
    }

    public WebAppProject getProject() {
        return project;
    }

    public DataObject getDataObject() {
        try {
            return DataObject.find(file);
        } catch (DataObjectNotFoundException e) {
            return null;
        }
    }

    public FileObject getFileObject() {
        return file;
    }

    public boolean isFolder() {
        return file.isFolder();
    }
}
