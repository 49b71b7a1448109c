/* Stand-in for the IDE's CSS page renderer, which is not rebuilt: a preview is the page's text
 * drawn line by line into an image. */
package com.sun.rave.css2;

import com.sun.rave.text.Document;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PageBox {
    private final Element body;

    private PageBox(Element body) {
        this.body = body;
    }

    public static PageBox getPageBox(JComponent pane, Document doc, Element body) {
        return new PageBox(body);
    }

    /** A width by height image of the page's text */
    public Image drawPreview(Graphics2D g, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = image.createGraphics();
        g2.setColor(Color.white);
        g2.fillRect(0, 0, width, height);
        g2.setColor(Color.darkGray);
        g2.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, height / 14));
        int lineHeight = g2.getFontMetrics().getHeight();
        int y = lineHeight;
        String[] lines = text(body).split("\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].trim().length() == 0) {
                continue;
            }
            g2.drawString(lines[i].trim(), 2, y);
            y += lineHeight;
        }
        g2.dispose();
        return image;
    }

    /** The text of the element, with each component's value or id on a line of its own */
    private static String text(Node node) {
        StringBuilder sb = new StringBuilder();
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element e = (Element)n;
                String label = e.hasAttribute("value") ? e.getAttribute("value") : e.getAttribute("id");
                sb.append(label).append('\n').append(text(e));
            } else if (n.getNodeType() == Node.TEXT_NODE) {
                sb.append(n.getNodeValue()).append('\n');
            }
        }
        return sb.toString();
    }
}
