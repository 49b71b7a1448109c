/* Stand-in for the IDE's project folder item. */
package com.sun.rave.project.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;

public class GenericFolder extends GenericItem {

    GenericFolder(WebAppProject project, FileObject file) {
        super(project, file);
    }

    /** The items of the folder, sorted by name */
    public List getContents() {
        List items = new ArrayList();
        FileObject[] children = file.getChildren();
        for (int i = 0; i < children.length; i++) {
            items.add(create(project, children[i]));
        }
        Collections.sort(items, new Comparator() {
            public int compare(Object a, Object b) {
                return ((GenericItem)a).file.getNameExt().compareTo(((GenericItem)b).file.getNameExt());
            }
        });
        return items;
    }

    /** The path from the project folder, e.g. src/web/admin */
    public String getRelativePath() {
        return FileUtil.getRelativePath(project.dir, file);
    }
}
