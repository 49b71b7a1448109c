/* Stand-in for the IDE's web application project: src/web holds the pages, src/java the backing
 * classes in the package named by the property backingPackage. */
package com.sun.rave.project.model;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;

public class WebAppProject extends Project {
    static final List OPEN = new ArrayList();

    private WebAppProject(FileObject dir) {
        super(dir);
    }

    /** Open the project in the given folder, once */
    public static synchronized WebAppProject open(FileObject dir) {
        for (int i = 0; i < OPEN.size(); i++) {
            if (((WebAppProject)OPEN.get(i)).dir.equals(dir)) {
                return (WebAppProject)OPEN.get(i);
            }
        }
        WebAppProject p = new WebAppProject(dir);
        OPEN.add(p);
        return p;
    }

    public GenericFolder getWebFolder() {
        return new GenericFolder(this, dir.getFileObject("src/web"));
    }

    public GenericFolder getBackingFolder() {
        try {
            return new GenericFolder(this,
                FileUtil.createFolder(dir, "src/java/" + getBackingPackage('/')));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getBackingPackage(char separator) {
        String pkg = getProperty("backingPackage");
        return pkg == null ? "" : pkg.replace('.', separator);
    }

    /** The backing class of a page: src/web/admin/Login.jsp has admin/Login.java */
    public GenericItem getBackingFile(GenericItem page) {
        FileObject web = getWebFolder().file;
        FileObject f = page.file;
        if (!FileUtil.isParentOf(web, f)) {
            return null;
        }
        String folder = FileUtil.getRelativePath(web, f.getParent());
        String path = (folder.length() > 0 ? folder + "/" : "") + f.getName() + ".java";
        FileObject backing = getBackingFolder().file.getFileObject(path);
        return backing == null ? null : new GenericItem(this, backing);
    }

    public static boolean isWebPage(DataObject d) {
        String ext = d.getPrimaryFile().getExt();
        return ext.equals("jsp") || ext.equals("jspf");
    }
}
