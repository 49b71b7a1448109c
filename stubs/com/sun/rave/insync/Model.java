/* Stand-in for the IDE's source model of one project file. */
package com.sun.rave.insync;

import org.openide.filesystems.FileObject;

public abstract class Model {
    protected ModelSet owner;
    protected FileObject file;

    protected Model(ModelSet owner, FileObject file) {
        this.owner = owner;
        this.file = file;
    }

    public FileObject getFile() {
        return file;
    }

    public ModelSet getOwner() {
        return owner;
    }

    /** Bring the model up to date with the file on disk */
    public abstract void sync();

    /** Write the model's changes to the file */
    public abstract void flush();

    /** Makes the model of a file, or null for a file it does not handle */
    public interface Factory {
        Model newInstance(ModelSet set, FileObject file);
    }
}
