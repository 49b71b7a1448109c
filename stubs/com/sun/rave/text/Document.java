/* Stand-in for the IDE's designer document of a page. */
package com.sun.rave.text;

import com.sun.rave.insync.markup.MarkupUnit;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Document {
    private final MarkupUnit markup;

    public Document(MarkupUnit markup) {
        this.markup = markup;
    }

    /** The page's body element, else its root; null when the page is not well-formed */
    public Element getBody() {
        if (markup.getDom() == null) {
            return null;
        }
        NodeList bodies = markup.getDom().getElementsByTagNameNS("*", "body");
        return bodies.getLength() > 0 ? (Element)bodies.item(0) : markup.getDom().getDocumentElement();
    }
}
