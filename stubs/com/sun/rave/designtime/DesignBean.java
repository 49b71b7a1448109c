/* Stand-in for the IDE's design-time bean: one component of a page. */
package com.sun.rave.designtime;

import java.beans.BeanInfo;

public interface DesignBean {
    String getInstanceName();

    BeanInfo getBeanInfo();

    Object getInstance();

    DesignProperty getProperty(String name);

    boolean isContainer();

    int getChildBeanCount();

    DesignBean getChildBean(int index);
}
