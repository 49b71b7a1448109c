/* Stand-in for the IDE's model of a configuration file in WEB-INF: its markup and its
 * navigation rules. */
package com.sun.rave.insync.models;

import com.sun.rave.insync.Model;
import com.sun.rave.insync.ModelSet;
import com.sun.rave.insync.faces.config.FacesConfigUnit;
import com.sun.rave.insync.markup.MarkupUnit;
import com.sun.rave.project.model.GenericFolder;
import com.sun.rave.project.model.GenericItem;
import com.sun.rave.project.model.WebAppProject;

import org.openide.filesystems.FileObject;

public class ConfigModel extends Model {
    protected FacesConfigUnit unit;
    /** While true, edits do not call handleDomChanged */
    protected boolean ignoreEvents;
    private final MarkupUnit markup;

    protected ConfigModel(ModelSet owner, FileObject file) {
        super(owner, file);
        markup = new MarkupUnit(file);
        unit = new FacesConfigUnit(markup, new Runnable() {
            public void run() {
                if (!ignoreEvents) {
                    handleDomChanged();
                }
            }
        });
    }

    public WebAppProject getProject() {
        return owner.getProject();
    }

    public GenericFolder getWebFolder() {
        return getProject().getWebFolder();
    }

    public MarkupUnit getMarkup() {
        return markup;
    }

    public void sync() {
        if (markup.sync()) {
            handleDomChanged();
        }
    }

    public void flush() {
        unit.flush();
    }

    /** The rules changed */
    protected void handleDomChanged() {
    }

    /** A file or folder was created or deleted in the project */
    protected void handleProjectChanged() {
    }

    /** Project items were renamed; oldNames are their former names */
    protected void handleProjectItemsRenamed(GenericItem[] items, String[] oldNames) {
    }
}
