/* Stand-in for the IDE's live unit of a page: creates components in the page's form. */
package com.sun.rave.insync.live;

import com.sun.rave.designtime.DesignBean;
import com.sun.rave.insync.models.FacesModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LiveUnit {
    private final FacesModel model;

    public LiveUnit(FacesModel model) {
        this.model = model;
    }

    /** A new component of the JSF class given, added with a fresh id to the parent, or else to
     * the page's form */
    public DesignBean createBean(String className, DesignBean parent, Object position) {
        String tag = className.substring(className.lastIndexOf(".Html") + 5);
        tag = Character.toLowerCase(tag.charAt(0)) + tag.substring(1);
        Document dom = model.getMarkupUnit().getDom();
        Element container = parent != null ? ((LiveBean)parent).element : null;
        NodeList forms = dom.getElementsByTagNameNS(LiveBean.HTML_NS, "form");
        if (container == null) {
            container = forms.getLength() > 0 ? (Element)forms.item(0) : dom.getDocumentElement();
        }
        String prefix = container.lookupPrefix(LiveBean.HTML_NS);
        Element e = dom.createElementNS(LiveBean.HTML_NS, (prefix == null ? "h" : prefix) + ":" + tag);
        String base = tag.equals("commandButton") ? "button" : tag.equals("commandLink") ? "hyperlink" : tag;
        int n = 1;
        while (model.findBean(base + n) != null) {
            n++;
        }
        e.setAttribute("id", base + n);
        container.appendChild(e);
        model.getMarkupUnit().setModified();
        return model.getBean(e);
    }
}
