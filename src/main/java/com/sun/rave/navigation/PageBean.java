/*
 * Associates a design-time bean with the Page it sits on, together with its action, display name
 * and icon. All fields are package-visible and are read and set elsewhere. The constructor leaves
 * the flags false and the int fields zero until they are assigned.
 */
package com.sun.rave.navigation;

import com.sun.rave.designtime.DesignBean;

import java.awt.Image;

/** This class associates a page with beans */

class PageBean {
    
	DesignBean bean;
    Page on;
    String name;
	String action;
	
    Image icon;

    boolean error;
    boolean dynamic;

    int lx;
    int ly;

    int lw;
    int lh;
    int lby;

    
    PageBean(DesignBean bean, String action, Page on, String name, Image icon) {
        this.bean = bean;
		this.action = action;
        this.on = on;
        this.name = name;
        this.icon = icon;
    }
    
    public String toString() {
        return "PageBean["
            + name + "," + on + "," + bean 
            + "," + icon 
            + "," + lx + ", " + ly 
            + "," + lw + "," + lh + ", " + lby
            + "]";
    }
}
