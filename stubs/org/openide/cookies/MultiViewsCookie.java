/* Stand-in for the IDE's cookie of a data object that opens in several views. */
package org.openide.cookies;

import org.openide.nodes.Node;
import org.openide.windows.TopComponent;

public interface MultiViewsCookie extends Node.Cookie {
    TopComponent[] getViews();

    String getSourceName();
}
