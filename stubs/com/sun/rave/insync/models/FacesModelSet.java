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
import java.util.Iterator;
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
    private static final Map sets = new HashMap();

    private final List configModels = new ArrayList();
    private final Map facesModels = new HashMap();
    /** Held here: the file system holds its listeners weakly */
    private final ProjectListener listener = new ProjectListener();

    private FacesModelSet(WebAppProject project) {
        super(project);
        FileObject webinf = project.getWebFolder().getFileObject().getFileObject("WEB-INF");
        FileObject[] children = webinf.getChildren();
        for (int i = 0; i < children.length; i++) {
            for (int j = 0; j < factories.size(); j++) {
                Model m = ((Model.Factory)factories.get(j)).newInstance(this, children[i]);
                if (m instanceof ConfigModel) {
                    configModels.add((ConfigModel)m);
                    break;
                }
            }
        }
        FileUtil.addRecursiveListener(listener, FileUtil.toFile(project.getProjectDirectory()));
    }

    public static synchronized FacesModelSet getInstance(WebAppProject project) {
        FacesModelSet set = (FacesModelSet)sets.get(project);
        if (set == null) {
            set = new FacesModelSet(project);
            sets.put(project, set);
        }
        return set;
    }

    public Model getConfigModel(Class type) {
        for (int i = 0; i < configModels.size(); i++) {
            if (type.isInstance(configModels.get(i))) {
                return (Model)configModels.get(i);
            }
        }
        return null;
    }

    /** The model of a page or fragment, else null */
    public synchronized FacesModel getFacesModel(FileObject file) {
        if (!file.isValid() || !(file.hasExt("jsp") || file.hasExt("jspf"))) {
            return null;
        }
        FacesModel model = (FacesModel)facesModels.get(file);
        if (model == null) {
            model = new FacesModel(this, file);
            facesModels.put(file, model);
        }
        return model;
    }

    /** Write every page, fragment and backing class changed */
    synchronized void flushAll() {
        Iterator it = facesModels.values().iterator();
        while (it.hasNext()) {
            ((FacesModel)it.next()).flush();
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
            for (int i = 0; i < configModels.size(); i++) {
                ((ConfigModel)configModels.get(i)).handleProjectItemsRenamed(
                    new GenericItem[] { item }, new String[] { oldName });
            }
        }

        private void projectChanged() {
            for (int i = 0; i < configModels.size(); i++) {
                ((ConfigModel)configModels.get(i)).handleProjectChanged();
            }
        }
    }
}
