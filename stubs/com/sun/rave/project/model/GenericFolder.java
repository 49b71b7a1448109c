/* Stand-in for the IDE's project folder item. */
package com.sun.rave.project.model;

import java.util.ArrayList;
import java.util.List;

import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;

public class GenericFolder extends GenericItem {

    GenericFolder(WebAppProject project, FileObject file) {
        super(project, file);
    }

    /** The items of the folder, sorted by name */
    public List getContents() {
        List<GenericItem> items = new ArrayList<>();
        for (FileObject f : file.getChildren()) {
            items.add(create(project, f));
        }
        items.sort((a, b) -> a.file.getNameExt().compareTo(b.file.getNameExt()));
        return items;
    }

    /** The path from the project folder, e.g. src/web/admin */
    public String getRelativePath() {
        return FileUtil.getRelativePath(project.dir, file);
    }
}
