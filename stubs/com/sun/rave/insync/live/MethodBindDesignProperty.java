/* Stand-in for the IDE's method binding property: the action of a command component. */
package com.sun.rave.insync.live;

public class MethodBindDesignProperty extends LiveProperty {

    MethodBindDesignProperty(LiveBean bean, String name) {
        super(bean, name);
    }

    public MethodBindDesignEvent getEventReference() {
        return new MethodBindDesignEvent(this);
    }
}
