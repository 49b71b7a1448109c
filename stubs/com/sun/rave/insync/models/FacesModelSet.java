/* Stand-in for the IDE's model set of a web project: the config models of the files in WEB-INF,
 * made by the registered factories, and a FacesModel per page or fragment. It watches the project
 * folder and tells the config models of created, deleted and renamed files. */
package com.sun.rave.insync.models;

import com.sun.rave.insync.Model;
import com.sun.rave.insync.ModelSet;
import com.sun.rave.project.model.GenericItem;
import com.sun.rave.project.model.WebAppProject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openide.filesystems.FileChangeAdapter;
import org.openide.filesystems.FileEvent;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileRenameEvent;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectNotFoundException;

public class FacesModelSet extends ModelSet {
    private static final Map<WebAppProject, FacesModelSet> sets = new HashMap<>();

    private final List<ConfigModel> configModels = new ArrayList<>();
    private final Map<FileObject, FacesModel> facesModels = new HashMap<>();
    /** Held here: the file system holds its listeners weakly */
    private final ProjectListener listener = new ProjectListener();

    private FacesModelSet(WebAppProject project) {
        super(project);
        FileObject webinf = project.getWebFolder().getFileObject().getFileObject("WEB-INF");
        for (FileObject f : webinf.getChildren()) {
            for (Model.Factory factory : factories) {
                Model m = factory.newInstance(this, f);
                if (m instanceof ConfigModel) {
                    configModels.add((ConfigModel)m);
                    break;
                }
            }
        }
        FileUtil.addRecursiveListener(listener, FileUtil.toFile(project.getProjectDirectory()));
    }

    public static synchronized FacesModelSet getInstance(WebAppProject project) {
        return sets.computeIfAbsent(project, FacesModelSet::new);
    }

    public Model getConfigModel(Class type) {
        for (ConfigModel m : configModels) {
            if (type.isInstance(m)) {
                return m;
            }
        }
        return null;
    }

    /** The model of a page or fragment, else null */
    public synchronized FacesModel getFacesModel(FileObject file) {
        if (!file.isValid() || !(file.hasExt("jsp") || file.hasExt("jspf"))) {
            return null;
        }
        return facesModels.computeIfAbsent(file, f -> new FacesModel(this, f));
    }

    /** Write every page, fragment and backing class changed */
    synchronized void flushAll() {
        for (FacesModel m : facesModels.values()) {
            m.flush();
        }
    }

    private class ProjectListener extends FileChangeAdapter {
        public void fileDataCreated(FileEvent fe) {
            projectChanged();
        }

        public void fileFolderCreated(FileEvent fe) {
            projectChanged();
        }

        public void fileDeleted(FileEvent fe) {
            synchronized (FacesModelSet.this) {
                facesModels.remove(fe.getFile());
            }
            projectChanged();
        }

        public void fileRenamed(FileRenameEvent fe) {
            GenericItem item;
            try {
                item = GenericItem.findItem(DataObject.find(fe.getFile()));
            } catch (DataObjectNotFoundException e) {
                return;
            }
            String oldName = fe.getName() + (fe.getExt().length() > 0 ? "." + fe.getExt() : "");
            for (ConfigModel m : configModels) {
                m.handleProjectItemsRenamed(new GenericItem[] { item }, new String[] { oldName });
            }
        }

        private void projectChanged() {
            for (ConfigModel m : configModels) {
                m.handleProjectChanged();
            }
        }
    }
}
