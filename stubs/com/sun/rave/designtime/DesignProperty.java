/* Stand-in for the IDE's design-time property of a bean. */
package com.sun.rave.designtime;

public interface DesignProperty {
    /** The property as written in the page, or null when unset */
    String getValueSource();

    Object getValue();

    void setValueSource(String source);

    void unset();
}
