package com.sun.rave.navigation;

import com.sun.rave.insync.models.FacesModel;
import com.sun.rave.insync.models.FacesModelSet;
import com.sun.rave.project.model.GenericItem;
import com.sun.rave.project.model.Project;

import java.awt.Image;
import java.util.ArrayList;

import org.openide.loaders.DataObject;

/** A web page of the application, drawn as a page box in the graph */
public class Page {
    String name;
    DataObject dobj;
    FacesModel model;
    Document doc;

    /** The PageBeans of the page's command components, set when it is zoomed */
    ArrayList beans;
    ArrayList beanLinks;

    /** Pages this page links to, and pages linking to it */
    ArrayList pointsTo;
    ArrayList pointedTo;

    Image previewImage;
    Image previewZoomedImage;

    boolean used;
    int num;
    int nextPortnum;
    int beanHeight = PageFlowGraph.ZOOMEDPAGEHEIGHT;

    private int x = -1;
    private int y = -1;
    private int w;
    private int h;

    /** The item is null for the error page */
    Page(String name, GenericItem item, Document doc) {
        this.name = name;
        this.doc = doc;
        if (item != null) {
            dobj = item.getDataObject();
            restoreLocation();
        }
    }

    int x() { return x; }
    int y() { return y; }
    int w() { return w; }
    int h() { return h; }

    void setX(int x) { this.x = x; }
    void setY(int y) { this.y = y; }
    void setWidth(int w) { this.w = w; }
    void setHeight(int h) { this.h = h; }

    /** Keep the place of the page in the project's properties */
    void saveLocation() {
        Project project = doc.getProject();
        if (project != null) {
            project.setProperty("pageX." + name, Integer.toString(x));
            project.setProperty("pageY." + name, Integer.toString(y));
        }
    }

    /** Move the page to its saved place, or to -1,-1 when none is saved */
    void restoreLocation() {
        Project project = doc.getProject();
        String sx = project != null ? project.getProperty("pageX." + name) : null;
        String sy = project != null ? project.getProperty("pageY." + name) : null;
        x = sx != null ? Integer.parseInt(sx) : -1;
        y = sy != null ? Integer.parseInt(sy) : -1;
    }

    /** Find and keep the page's model */
    FacesModel getModel() {
        if (model == null && dobj != null) {
            model = ((FacesModelSet)doc.getOwner()).getFacesModel(dobj.getPrimaryFile());
        }
        return model;
    }
}
