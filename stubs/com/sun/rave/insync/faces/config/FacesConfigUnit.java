/* Stand-in for the IDE's faces configuration unit: the navigation rules in the DOM of
 * <faces-config><navigation-rule><from-view-id> / <navigation-case><from-outcome><to-view-id>. */
package com.sun.rave.insync.faces.config;

import com.sun.rave.insync.markup.MarkupUnit;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FacesConfigUnit {
    private final MarkupUnit markup;
    /** Told of each edit */
    private final Runnable changeListener;

    public FacesConfigUnit(MarkupUnit markup, Runnable changeListener) {
        this.markup = markup;
        this.changeListener = changeListener;
    }

    public NavigationRule[] getRules() {
        if (markup.getDom() == null) {
            return new NavigationRule[0];
        }
        List elements = children(markup.getDom().getDocumentElement(), "navigation-rule");
        NavigationRule[] rules = new NavigationRule[elements.size()];
        for (int i = 0; i < rules.length; i++) {
            rules[i] = new NavigationRule(this, (Element)elements.get(i));
        }
        return rules;
    }

    public NavigationRule addRule() {
        Element e = markup.getDom().createElement("navigation-rule");
        markup.getDom().getDocumentElement().appendChild(e);
        changed();
        return new NavigationRule(this, e);
    }

    public void removeRule(NavigationRule rule) {
        rule.element.getParentNode().removeChild(rule.element);
        changed();
    }

    /** Write the rules to the file */
    public void flush() {
        markup.flush();
    }

    void changed() {
        markup.setModified();
        changeListener.run();
    }

    static List children(Element parent, String name) {
        List list = new ArrayList();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getNodeName())) {
                list.add((Element)n);
            }
        }
        return list;
    }

    /** The trimmed text of the named child, or null */
    static String getText(Element parent, String name) {
        List list = children(parent, name);
        return list.isEmpty() ? null : ((Element)list.get(0)).getTextContent().trim();
    }

    void setText(Element parent, String name, String value) {
        List list = children(parent, name);
        Element e;
        if (list.isEmpty()) {
            e = parent.getOwnerDocument().createElement(name);
            parent.appendChild(e);
        } else {
            e = (Element)list.get(0);
        }
        e.setTextContent(value);
        changed();
    }
}
