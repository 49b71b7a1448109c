/* Stand-in for the IDE's live property: an attribute of a bean's element. */
package com.sun.rave.insync.live;

import com.sun.rave.designtime.DesignProperty;

public class LiveProperty implements DesignProperty {
    final LiveBean bean;
    final String name;

    LiveProperty(LiveBean bean, String name) {
        this.bean = bean;
        this.name = name;
    }

    public String getValueSource() {
        return bean.element.hasAttribute(name) ? bean.element.getAttribute(name) : null;
    }

    public Object getValue() {
        // The value is the attribute's raw text, not converted to the property's type as the IDE's
        // property does.
        return getValueSource();
    }

    public void setValueSource(String source) {
        bean.element.setAttribute(name, source);
        bean.model.getMarkupUnit().setModified();
    }

    public void unset() {
        bean.element.removeAttribute(name);
        bean.model.getMarkupUnit().setModified();
    }
}
