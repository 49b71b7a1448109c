/*
 * Supplies the views for a navigation data object. On the first request it finds the object's
 * web-app project, takes that project's faces model set and its navigation Document, and wraps the
 * Document in a NavigationView. The array is cached, so later calls return the same view. The
 * second slot of the array is null.
 */
package com.sun.rave.navigation;

import com.sun.rave.insync.models.FacesModelSet;
import com.sun.rave.project.model.GenericItem;
import com.sun.rave.project.model.WebAppProject;

import org.openide.cookies.MultiViewsCookie;
import org.openide.loaders.MultiDataObject;
import org.openide.util.Trace;
import org.openide.windows.TopComponent;

public class NavigationCookie implements MultiViewsCookie {
    
    private MultiDataObject dobj;
    private TopComponent[] views;
    
    public NavigationCookie(MultiDataObject dobj) {
        this.dobj = dobj;
        assert Trace.trace("insync.faces.model", "NC.NavigationCookie " + this); // NOI18N
    }
        
    public TopComponent[] getViews() {
        if (views == null) {
            // Requires dobj to belong to a project item whose project is a WebAppProject, or the
            // cast fails.
            WebAppProject project = (WebAppProject)GenericItem.findItem(dobj).getProject();
            FacesModelSet modelset = FacesModelSet.getInstance(project);
            Document model = (Document)modelset.getConfigModel(Document.class);
            NavigationView fv = new NavigationView(model);
            views = new TopComponent []{ fv, null };
        }
        
        return views;
    }

    public String toString() {
        return ("[NC dobj:" + dobj + "]"); // NOI18N
    }

    
    public String getSourceName() {
        return null;
    }
}
