/* Stand-in for the IDE's navigation rule: a <navigation-rule> element. */
package com.sun.rave.insync.faces.config;

import java.util.List;

import org.w3c.dom.Element;

public class NavigationRule {
    final FacesConfigUnit unit;
    final Element element;

    NavigationRule(FacesConfigUnit unit, Element element) {
        this.unit = unit;
        this.element = element;
    }

    public String getFromView() {
        return FacesConfigUnit.getText(element, "from-view-id");
    }

    public void setFromView(String fromView) {
        unit.setText(element, "from-view-id", fromView);
    }

    public NavigationCase[] getCases() {
        List elements = FacesConfigUnit.children(element, "navigation-case");
        NavigationCase[] cases = new NavigationCase[elements.size()];
        for (int i = 0; i < cases.length; i++) {
            cases[i] = new NavigationCase(unit, (Element)elements.get(i));
        }
        return cases;
    }

    public NavigationCase addCase() {
        Element e = element.getOwnerDocument().createElement("navigation-case");
        element.appendChild(e);
        unit.changed();
        return new NavigationCase(unit, e);
    }

    public void removeCase(NavigationCase navcase) {
        element.removeChild(navcase.element);
        unit.changed();
    }

    public String toString() {
        return "NavigationRule[" + getFromView() + "]";
    }
}
