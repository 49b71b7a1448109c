/* Stand-in for the IDE's cookie of a page that opens in the visual designer. */
package com.sun.rave.designer;

import org.openide.nodes.Node;

public interface DesignViewsCookie extends Node.Cookie {
    WebForm getWebForm();
}
