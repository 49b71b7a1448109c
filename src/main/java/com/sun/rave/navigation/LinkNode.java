/*
 * Exposes a Link as a leaf node whose property sheet edits the link through reflection on its
 * getters and setters. The outcome, from-view and to-view are the three properties, and the two
 * view properties use PageSelector as their editor. Renaming, deleting, copying, cutting and
 * pasting are all refused. Cookie lookups try the node first and then the data object, if one has
 * been set.
 */
package com.sun.rave.navigation;

import java.awt.datatransfer.Transferable;
import java.util.List;

import org.openide.ErrorManager;
import org.openide.loaders.DataObject;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;
import org.openide.util.NbBundle;

/** Node for a link */
public class LinkNode extends AbstractNode {
    
    private Link link;
    
    private DataObject dobj;
    private Document document;
    
    public LinkNode(Document document, Link link) {
        super(Children.LEAF);
        
        this.document = document;
        this.link = link;
    }
    
    // COMPONENTS
    
    /** Builds the "general" property set with the outcome, from-view and to-view of the link
     */
    protected Sheet createSheet() {
        Sheet s = Sheet.createDefault();
        
        // Reuses the "general" set if the default sheet already has one; otherwise it creates and
        // registers that set, so ss is never null below.
        Sheet.Set ss = s.get("general");
        if (ss == null) {
            ss = new Sheet.Set();
            ss.setName("general");
            ss.setDisplayName(NbBundle.getMessage(LinkNode.class, "General"));
            ss.setShortDescription(NbBundle.getMessage(LinkNode.class, "GeneralHint"));
            s.put(ss);
        }

        
        // Reflection looks up the named getter and setter when each property is built. A missing
        // method throws NoSuchMethodException, which skips the properties after it, but the sheet
        // is still returned.
        try {
            
            PropertySupport.Reflection p = new PropertySupport.Reflection(link, String.class,
                "getFromOutcome", "setFromOutcome");
            p.setName("fromOutcome");
            p.setDisplayName(NbBundle.getMessage(LinkNode.class, "Outcome"));
            p.setShortDescription(NbBundle.getMessage(LinkNode.class, "OutcomeHint"));
            ss.put(p);

            p = new PropertySupport.Reflection(link, String.class, 
                "getFromView", "setFromView");
            p.setName("fromView");
            p.setDisplayName(NbBundle.getMessage(LinkNode.class, "FromView"));
            p.setShortDescription(NbBundle.getMessage(LinkNode.class, "FromViewHint"));
            // The "navdoc" key matches PageSelector.PROPERTY_NAVDOC. PageSelector reads this
            // document in attachEnv to list the pages it offers.
            p.setValue("navdoc", document);
            p.setPropertyEditorClass(PageSelector.class);
            ss.put(p);

            p = new PropertySupport.Reflection(link, String.class, 
                "getToView", "setToView");
            p.setName("toView");
            p.setDisplayName(NbBundle.getMessage(LinkNode.class, "ToView"));
            p.setShortDescription(NbBundle.getMessage(LinkNode.class, "ToViewHint"));
            p.setValue("navdoc", document);
            p.setPropertyEditorClass(PageSelector.class);
            ss.put(p);
            
        } catch (NoSuchMethodException nsme) {
            ErrorManager.getDefault().notify(nsme);
        }
        return s;
    }
        
    /** Node should delegate all cookie requests (such as opening) to its dataobject */
    public void setDataObject(DataObject dobj) {
	this.dobj = dobj;
    }

    public Node.Cookie getCookie(Class cl) {
	Node.Cookie c;
	// Cookies of the node itself win. Only when none matches is the data object asked, and null is
	// returned if no data object was set.
	if ((c = super.getCookie(cl)) != null)
	    return c;
	if (dobj != null)
	    return dobj.getCookie(cl);
	return null;
    }
    
    // MODIFICATION
    
    public boolean canRename() {
        return false;
    }
    
    public boolean canDestroy() {
        return false;
    }
    
    public boolean canCopy() {
        return false;
    }
    
    public boolean canCut() {
        return false;
    }
    
    /**
     * Left empty, so nothing can be pasted onto a link node.
     */
    protected void createPasteTypes(Transferable t, List s) {
    }

    // DISPLAY
    
    public final String getDisplayName() {
        // Read from the navigation case each time, not from the link's outcome field.
        return link.navcase.getFromOutcome();
    }
}
