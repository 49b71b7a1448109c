/* Stand-in for the IDE's navigation case: a <navigation-case> element. */
package com.sun.rave.insync.faces.config;

import org.w3c.dom.Element;

public class NavigationCase {
    private final FacesConfigUnit unit;
    final Element element;

    NavigationCase(FacesConfigUnit unit, Element element) {
        this.unit = unit;
        this.element = element;
    }

    public String getFromOutcome() {
        return FacesConfigUnit.getText(element, "from-outcome");
    }

    public void setFromOutcome(String outcome) {
        unit.setText(element, "from-outcome", outcome);
    }

    public String getToView() {
        return FacesConfigUnit.getText(element, "to-view-id");
    }

    public void setToView(String toView) {
        unit.setText(element, "to-view-id", toView);
    }

    public NavigationRule getRule() {
        return new NavigationRule(unit, (Element)element.getParentNode());
    }

    public String toString() {
        return "NavigationCase[" + getFromOutcome() + "," + getToView() + "]";
    }
}
