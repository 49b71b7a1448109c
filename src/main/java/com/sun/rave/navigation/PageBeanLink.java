/*
 * Pairs a PageBean with a Link. toString dereferences both, so neither may be null when printed.
 */
package com.sun.rave.navigation;

class PageBeanLink {
    PageBean bean;
    Link link;
    int fx;
    int fy;
    int tx;
    int ty;

    PageBeanLink(PageBean bean, Link link) {
        this.bean = bean;
        this.link = link;
    }
    
    public String toString() {
        return "PageBeanLink[" + bean.name 
            + "," + link.outcome + "," + fx + "," + fy + "," + tx + "," + ty + "]";
    }
}
