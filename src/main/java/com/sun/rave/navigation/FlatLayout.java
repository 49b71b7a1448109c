package com.sun.rave.navigation;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * Basic layout for Page Flow diagram.
 *
 */
public class FlatLayout implements PageFlowGraph.Layout {
    /**
     * Reset to 0 on every computeLayout. It grows with page edges and, when links are laid out,
     * with label edges.
     */
    private int maxX = -1;
    private int maxY = -1;

    /** Creates a new instance of FlatLayout */
    public FlatLayout() {
    }
    
    /**
     * Returns the first unused page whose incoming list is null. Otherwise it returns the unused
     * page with the fewest incoming links, or null when every page is used.
     */
    private Page findNextPage(ArrayList pages) {
        Page candidate = null;
        int incident = Integer.MAX_VALUE;
        
        for (int n = pages.size(), i = 0; i < n; i++) {
            Page p = (Page) pages.get(i);
            if (p.used)
                continue;
                
            if (p.pointedTo == null) {
                return p;
            }
            
            if (p.pointedTo.size() < incident) {
                incident = p.pointedTo.size();
                candidate = p;
            }
        }
        return candidate;
    }
    
    int nextDfsX;

    /**
     * Called to handle layout of the initial page in the diagram.
     */
    public Dimension computeLayout(Document document, Rectangle alloc, 
            FontMetrics metrics, Page selected, boolean keepPages, boolean keepLinks) {
        
        maxX = 0;
        maxY = 0;
        
        ArrayList pages = document.getPages();
        
        // Now layout all the individual pages
        if (pages.size() == 0)
            return new Dimension(0,0);

        // Find the middle of the canvas for current font size
        int baseline = alloc.height / 2;
        // Top of an unselected 110 px page, which centres it on the canvas middle.
        int y = baseline - 55;

        // Start with the first page
        if(!keepPages) { // rebuild the document layout
            for (int n = pages.size(), i = 0; i < n; i++) {
                Page p = (Page)pages.get(i);
                p.used = false;
            }
            int nextPageNum = 0;
            int offset = PageFlowGraph.LEFT_OFFSET;
            nextDfsX = offset;
            Page next = null;
    
            for (int pageno = 0, pageCount = pages.size(); pageno < pageCount; pageno++) {
                
                // if this is the first page
                Page p = (Page)pages.get(pageno);
                p.used = true;
                p.num = nextPageNum++;
                // True only for the first page. If an error-page link targets that page, the row
                // starts at 82 instead of 24, leaving room for the 50 px stub (82 - 50 = 32).
                if (nextDfsX == offset) {
                    ArrayList links = document.getLinks();
                    for (int n = links.size(), i = 0; i < n; i++) {
                        Link c = (Link) links.get(i);
                        // if the error is the source of an edge 
                        // and the page is the target, then recompute
                        // x offset to accomodate
                        if (c.to == p && 
                                c.from == document.ERROR_PAGE) {
                            nextDfsX = 82;
                            offset = 82;
                        }
                    }
                    
                }
                p.setX(nextDfsX);
                // The selected page is 160 px wide, at least 220 px high or beanHeight if larger,
                // and centred on the baseline. With a baseline of 300 and a height of 260, y =
                // 170.
                if (p == selected) {
                    // Depending on how many beans or methods we have,
                    // compute how long we need to make the selected page.
                    p.setWidth(PageFlowGraph.ZOOMEDPAGEWIDTH);
                    int height = PageFlowGraph.ZOOMEDPAGEHEIGHT;
                    if (p.beanHeight > height)
                        height = p.beanHeight;
                    p.setHeight(height);
                    
                    p.setY(baseline - height/2);
                } else {
                    // Non-selected pages have a simple box
                    p.setY(y);
    
                    p.setWidth(PageFlowGraph.PAGEWIDTH); // PENDING - Find width of longest string
                    p.setHeight(PageFlowGraph.PAGEHEIGHT);
                }
                
                if (p.x() + p.w() > maxX)
                    maxX = p.x() + p.w();
                if (p.y() + p.h() > maxY)
                    maxY = p.y() + p.h();
                // Pages sit 100 px apart in one row, for example at x = 24, 204, 384 for
                // unselected pages.
                nextDfsX += p.w() + PageFlowGraph.XSPACING;
                
                if(p.pointsTo != null) {
                    // looking for next unused page
                    next = null;
                    
                    for(int k = 0; k < p.pointsTo.size(); k++) {
                        Page candidate = (Page) p.pointsTo.get(k);
                        if(candidate.used != true) {
                            next = candidate;
                            break;
                        }
                    }
                } else {
                    next = null;
                }
            }
        } else { // keep the previous layout
            // Positions are recomputed in the same way, but used and num are left untouched.
            // layoutArc still relies on the old num values.
            int offset = PageFlowGraph.LEFT_OFFSET;
            nextDfsX = offset;
            for (int n = pages.size(), i = 0; i < n; i++) {
                Page p = (Page) pages.get(i);
                if (nextDfsX == offset) {
                    ArrayList links = document.getLinks();
                    for (int m = links.size(), k = 0; k < m; k++) {
                        Link c = (Link) links.get(k);
                        // if the error is the source of an edge 
                        // and the page is the target, then recompute
                        // x offset to accomodate
                        if (c.to == p && 
                                c.from == document.ERROR_PAGE) {
                            nextDfsX = 82;
                            offset = 82;
                        }
                    }
                    
                }
                p.setX(nextDfsX);
                if (p == selected) {
                    // Depending on how many beans or methods we have,
                    // compute how long we need to make the selected page.
                    p.setWidth(PageFlowGraph.ZOOMEDPAGEWIDTH);
                    int height = PageFlowGraph.ZOOMEDPAGEHEIGHT;
                    if (p.beanHeight > height)
                        height = p.beanHeight;
                    p.setHeight(height);
                    
                    p.setY(baseline - height/2);
                } else {
                    // Non-selected pages have a simple box
                    p.setY(y);
    
                    p.setWidth(PageFlowGraph.PAGEWIDTH); // PENDING - Find width of longest string
                    p.setHeight(PageFlowGraph.PAGEHEIGHT);
                }
                
                if (p.x() + p.w() > maxX)
                    maxX = p.x() + p.w();
                if (p.y() + p.h() > maxY)
                    maxY = p.y() + p.h();
                nextDfsX += p.w() + PageFlowGraph.XSPACING;
            }
        }
        
        // With keepLinks the previous link geometry stays as it is, and labels do not enlarge
        // maxX.
        if(!keepLinks) {
            // Reset port numbers and do layout in the same order every time.
            for (int n = pages.size(), i = 0; i < n; i++) {
                Page p = (Page) pages.get(i);
                p.nextPortnum = 0;
            }
    
            // Now layout link coordinates. We need to do this in a second pass through all the pages.
            ArrayList links = document.getLinks();
            int fontHeight = metrics.getHeight();
            int descent = metrics.getDescent();
            for (int n = links.size(), i = 0; i < n; i++) {
                Link c = (Link) links.get(i);
                c.fx = c.from.x() + c.from.w();
                c.portnum = c.from.nextPortnum++;
                // The source must have at least one outgoing link. Otherwise the division by ports
                // below fails when assertions are off.
                assert c.from.pointsTo != null;
                assert c.from.pointsTo.size() > 0;
                int ports = c.from.pointsTo.size();
                int portoffset = 16;
                // For a 110 px page with 2 ports, the multiplier is 47, giving port offsets 39 and
                // 86. The offset is clamped to the page height and then made absolute.
                int multiplier = (c.from.h() - portoffset)/ports;
                c.fy = portoffset + (c.portnum * multiplier) + multiplier/2;
                if (c.fy > c.from.h())
                    c.fy = c.from.h();
                c.fy += c.from.y();
                c.tx = c.to.x() - 1;
                c.ty = c.fy;
                
                // Link ends are kept inside the vertical band of an unselected page, even when the
                // source is the taller selected page.
                if (c.ty < y)
                    c.ty = y;
                else if (c.ty > y + PageFlowGraph.PAGEHEIGHT)
                    c.ty = y + 110;
                
                if (c.to == document.ERROR_PAGE) {
                    c.tx = c.from.x() + c.from.w() + 50;
                }
                // The stub starts 50 px left of the target, never left of 0, level with the
                // target's vertical middle.
                if (c.from == document.ERROR_PAGE) {
                    c.fx = c.to.x() - 50;
                    if( c.fx < 0)
                        c.fx = 0;
                    c.fy = c.to.y() + (c.to.h() / 2);
                    c.ty = c.fy;
                }
    
                // PENDING: Depending on how many paths we come from, put text somewhere
                // else. Otherwise we encounter intersections.
                c.lx = c.fx + 3 + 4; // 3 for arrowhead, and another 4 for linewidth
                c.lw = 0;
                
                c.lw = PageFlowGraph.getStringWidth(metrics, c.outcome);
                
                c.lby = c.fy - 3;
                c.ly = c.lby + descent - fontHeight;
                c.lh = fontHeight;

                // Label right edges count toward the width so that labels are not clipped.
                if (c.lx + c.lw > maxX) {
                    maxX = c.lx + c.lw;
                }
                layoutArc (document, selected, c, baseline, c.fx+4, c.fy, c.tx, c.ty);
            }
        }
        assert maxX != -1;
        assert maxY != -1;
        return new Dimension(maxX + 10, maxY + 10);
    }
    
    /**
     * Kept across calls and advanced by 4 for each arc that goes around. The value mod 14 cycles
     * through 0, 4, 8, 12, 2, 6, 10, which staggers the heights of overlapping arcs.
     */
    private int distribute = 0;
    /**
     * Layout arcs connecting pages.
     */
    private void layoutArc(Document document, Page selected, Link c, int baseline, int x1, int y1, int x2, int y2) {
        // Only a link to the next page in the row (dist 1) is drawn directly. Backward, skipping
        // and self links go around.
        int dist = c.to.num - c.from.num;
        // a link from or to the error page is laid out like a link
        // between neighbouring pages
        if (c.from == document.ERROR_PAGE || c.to == document.ERROR_PAGE) {
            dist = 1;
        }
        if (dist != 1) {
            c.arcX = new int[6];
            c.arcY = new int[6];
            int height;
            int random = distribute % 14;
            distribute = distribute + 4;
            // An arc that spans the selected page clears half its height plus 5, for example 115 +
            // random for a 220 px page. Otherwise it clears 60 + random.
            if (selected == null || c.from.num >= selected.num || c.to.num <= selected.num) {
                height = 60 + random;
            } else {
                height = (selected.h() / 2) + 5 + random;
            }
                
            c.arcX[0] = x1;
            c.arcY[0] = y1;
            // A 5 px step for each port number keeps parallel arcs from overlapping.
            c.arcX[1] = x1 + 50 + c.portnum * 5;
            c.arcY[1] = y1;

            c.arcX[2] = c.arcX[1];
            // Forward links pass above the baseline and backward links pass below it.
            if (x2 > x1) 
                c.arcY[2] = baseline - height - c.portnum * 5;
            else
                c.arcY[2] = baseline + height + c.portnum * 5;
            
            c.arcX[3] = x2 - 16 - c.portnum * 5;
            c.arcY[3] = c.arcY[2];

            c.arcX[4] = c.arcX[3];
            c.arcY[4] = y2;                
            c.arcX[5] = x2;
            c.arcY[5] = y2;                
            
        } else {
            // When the ends are at different heights, the last 8 px run horizontally into the
            // target.
            if (y1 != y2) {
                c.arcX = new int[3];
                c.arcY = new int[3];
                c.arcX[0] = x1;
                c.arcY[0] = y1;
                
                c.arcX[1] = x2 - 8;
                c.arcY[1] = y2;
                c.arcX[2] = x2;
                c.arcY[2] = y2;
            }
            else {
                c.arcX = new int[2];
                c.arcY = new int[2];
                c.arcX[0] = x1;
                c.arcY[0] = y1;
                c.arcX[1] = x2;
                c.arcY[1] = y2; 
            }
                            
        }
    }
    
    /**
     * Lists beans vertically and ties each one to the first link from this page whose outcome
     * equals its action. Returns false when the list is taller than beanHeight. A null or empty
     * bean list returns true and leaves beanLinks unchanged.
     */
    public boolean computePageLayout(Document document, Page page, FontMetrics metrics) {
        if (page.beans == null || page.beans.size() == 0)
            return true;
        // PENDING - use real font
        int fontHeight = metrics.getHeight();
        int descent = metrics.getDescent();
        int nx = 4;
        int ny = 2 * fontHeight;
        int vspacing = 19;
        int textspacing = 19;
        int n = page.beans.size();
        page.beanLinks = new ArrayList();
        boolean ok = true;
        int totalHeight = ny;
        // Rows are 19 px apart, starting at twice the font height. For a height of 15, rows are at
        // y = 30, 49, 68.
        for (int i = 0; i < n; i++, ny += vspacing) {
            // PENDING: If we don't fit in allocation, allocate more lines and adjust layout
            PageBean b = (PageBean)page.beans.get(i);
            b.lx = 3;
            b.ly = ny;
            b.lw = PageFlowGraph.getStringWidth(metrics, b.name) + textspacing;
            b.lh = fontHeight;
            b.lby = b.ly + fontHeight - descent;
            totalHeight = b.ly + b.lh;
            // Now find the page that this bean wants to go to
            boolean found = false;
            ArrayList links = document.getLinks();
            for (int m = links.size(), j = 0; j < m; j++) {
                Link c = (Link) links.get(j);
                if (c.from == page && c.outcome.equals(b.action)) {
                    found = true;
                    PageBeanLink l = new PageBeanLink(b, c);
                    page.beanLinks.add(l);
                    // Bean positions are relative to the page, so the page origin is added. The
                    // line starts 2 px right of the label box.
                    l.fx = page.x() + b.lx + b.lw + 2;
                    l.fy = page.y() + b.ly + b.lh/2;
                    // Ends at the link's current start point, so link coordinates must already be
                    // laid out.
                    l.tx = c.fx;
                    l.ty = c.fy;
                    break;
                }
            }
            // Flags a static bean with a non-empty action that has no matching link. The flag is
            // only ever set here, never cleared.
            if (!found && !b.dynamic && b.action != null && b.action.length() > 0) {
                b.error = true;
            }
        }
        if (totalHeight > page.beanHeight) {
            ok = false;
            // PENDING: Set a flag on the page and draw the page in a different color
        }
        return ok;
    }

}
