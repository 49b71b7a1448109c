/*
 * Places the pages of a page-flow diagram and routes the links between them. computeLayout sizes
 * every page, zooming the selected one, and sends pages whose x or y is -1 to adjustPosition,
 * which scans rows for a free slot using intersectsAnyPage. For each link it then asks
 * relativeLocation which sides of the two pages face each other, spreads the endpoints along those
 * sides using each page's port counter, and passes the link to layoutArc to build its polyline and
 * label box. Links touching the document's error page get a horizontal stub of PAGE_GAP instead.
 * The pages and document fields are captured by computeLayout and must be set before
 * adjustPosition or intersectsAnyPage run.
 */
package com.sun.rave.navigation;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.util.List;

/**
 * Basic layout for Page Flow diagram.
 *
 */
public class DraggableLayout extends FlatLayout {
    /**
     * Side codes returned by relativeLocation and switched on in computeLayout and layoutArc;
     * relativeLocation only ever produces TOP, BOTTOM, LEFT or RIGHT.
     */
    public static final int TOP = 1;
    public static final int BOTTOM = 2;
    public static final int LEFT = 3;
    public static final int RIGHT = 4;
    public static final int TOP_LEFT = 5;
    public static final int TOP_RIGHT = 6;
    public static final int BOTTOM_LEFT = 7;
    public static final int BOTTOM_RIGHT = 8;
    
    /**
     * PAGE_GAP is the top-left margin where placement starts, the spacing between auto-placed
     * pages and the length of the stub drawn for error-page links; PAGE_PADDING is added to the
     * returned extent.
     */
    public static final int PAGE_GAP = 75;
    public static final int PAGE_PADDING = 25;
    
    static int oldFromSide = 0;
    static int oldToSide = 0;
    
    
    /** Creates a new instance of DraggableLayout */
    public DraggableLayout() {
    }
    
    /**
     * Any code other than the four plain sides, including the corner codes, falls back to "TOP".
     */
    private String getString(int side) {
        switch (side) {
            case TOP:
                return "TOP";
            case BOTTOM:
                return "BOTTOM";
            case LEFT:
                return "LEFT";
            case RIGHT:
                return "RIGHT";
        }
        return "TOP";
    }
    
    /**
     * Set by computeLayout and read later by intersectsAnyPage (pages) and adjustPosition
     * (document.graph width).
     */
    List  pages = null;
    Document document = null;

    /**
     * Per-link scratch values, reset at the top of every link iteration; layoutArc also overwrites
     * the four deltas with 10.
     */
    int toPorts = 0;
    int fromPorts = 0;
    
    int fportOffsetX = 0;
    int fportOffsetY = 0;

    float fdx = 0;
    float fdy = 0;
    int foffsetX = 0;
    int foffsetY = 0;

    int tportOffsetX = 0;
    int tportOffsetY = 0;

    float tdx = 0;
    float tdy = 0;
    int toffsetX = 0;
    int toffsetY = 0;
    int baseline;
    
    private int distribute = 0;
    
    /**
     * Called to handle layout of the initial page in the diagram.
     */
    public Dimension computeLayout(Document document, Rectangle alloc, 
            FontMetrics metrics, Page selected, boolean keepPages, boolean keepLinks) {
        
        this.document = document;
        
        int maxX = -1;
        int maxY = -1;
        
        // Find the middle of the canvas for current font size
        int baseline = alloc.height / 2;
        int y = baseline - 55;
        
        // Get list of all the pages
        pages = document.getPages();
        
        // Now layout all the individual pages
        if (pages.size() == 0)
            return new Dimension(0,0);
        
        // Start with the first page
        for (int i = 0; i < pages.size(); i++) {
            Page page = (Page)pages.get(i);
            // Resetting the counter makes each layout hand out port slots from 0 in link-list
            // order, so repeated layouts give the same endpoints.
            page.nextPortnum = 0;
            
            if (page == selected) {
                // Depending on how many beans or methods we have,
                // compute how long we need to make the selected page.
                page.setWidth(PageFlowGraph.ZOOMEDPAGEWIDTH);
                page.setHeight(PageFlowGraph.ZOOMEDPAGEHEIGHT);
            } else {
                // Non-selected pages have a simple box
                page.setWidth(PageFlowGraph.PAGEWIDTH); // PENDING - Find width of longest string
                page.setHeight(PageFlowGraph.PAGEHEIGHT);
            }
            // -1 in either coordinate marks a page with no stored position; pages that already
            // have one keep it.
            if ( page.x() == -1 || page.y() == -1) {
                adjustPosition(page);
            }
            // The extent covers only pages; link routes and labels are not included in maxX or
            // maxY.
            if (page.x() + page.w() > maxX)
                maxX = page.x() + page.w();
            if (page.y() + page.h() > maxY)
                maxY = page.y() + page.h();
        }

        List links = document.getLinks();
        for ( int i = 0; i < links.size(); i++ ) {
            toPorts = 0;
            fromPorts = 0;
            
            fportOffsetX = 0;
            fportOffsetY = 0;

            fdx = 0;
            fdy = 0;
            foffsetX = 0;
            foffsetY = 0;

            tportOffsetX = 0;
            tportOffsetY = 0;

            tdx = 0;
            tdy = 0;
            toffsetX = 0;
            toffsetY = 0;
            
            Link lnk = (Link)links.get(i);
            // Links between two ordinary pages get endpoints on the facing sides; error-page links
            // are handled by the branches below.
            if(lnk.from != document.ERROR_PAGE && lnk.to != document.ERROR_PAGE) {
                // figure out how much to divide up x
                lnk.portnum = lnk.from.nextPortnum++;
                if(lnk.from.pointsTo != null) {
                    fromPorts = lnk.from.pointsTo.size();
                }
                if(lnk.from.pointedTo != null) {
                    fromPorts += lnk.from.pointedTo.size();
                }
                
                int relFromSide = relativeLocation(lnk.from, lnk.to);
                int relToSide = relativeLocation(lnk.to, lnk.from);
                
                fdx = (float)(lnk.from.w() - 16)/(float)(fromPorts + 1);
                fdy = (float)(lnk.from.h() - 16)/(float)(fromPorts + 1);
                foffsetX = (int)((lnk.portnum + 1) * fdx);
                foffsetY = (int)((lnk.portnum + 1) * fdy);
                // For LEFT and RIGHT the slot offset is measured down from 16px below the top
                // edge; for TOP and BOTTOM it is measured from the left corner.
                switch (relFromSide) {
                    case TOP:
                        // When the target lies to the right, top-edge slots are counted from the
                        // right corner instead, mirroring the order.
                        if (relToSide == RIGHT) {
                            lnk.fx = lnk.from.x() + lnk.from.w() - foffsetX - 16;
                        } else {
                            lnk.fx = lnk.from.x() + foffsetX;
                        }
                        lnk.fy = lnk.from.y();
                        fportOffsetX = 0;
                        fportOffsetY = -3;
                        break;
                    case BOTTOM:
                        lnk.fx = lnk.from.x() + foffsetX;
                        lnk.fy = lnk.from.y() + lnk.from.h();
                        fportOffsetX = 0;
                        fportOffsetY = 3;
                        break;
                    case LEFT:
                        lnk.fy = lnk.from.y() + foffsetY + 16;
                        lnk.fx = lnk.from.x() ;
                        fportOffsetX = -4;
                        fportOffsetY = 0;
                        break;
                    case RIGHT:
                        lnk.fy = lnk.from.y() + foffsetY + 16;
                        lnk.fx = lnk.from.x() + lnk.from.w();
                        fportOffsetX = 4;
                        fportOffsetY = 0;
                        break;
                }
                // portnum is reassigned to the target's slot, so after this block lnk.portnum
                // holds the target-side number, and layoutArc uses that value to stagger both
                // ends.
                lnk.portnum = lnk.to.nextPortnum++;
                if(lnk.to.pointsTo != null) {
                    toPorts = lnk.to.pointsTo.size();
                }
                if(lnk.to.pointedTo != null) {
                    toPorts += lnk.to.pointedTo.size();
                }
                tdx = (lnk.to.w() - 16f)/(float)(toPorts + 1);
                tdy = (lnk.to.h() - 16f)/(float)(toPorts + 1);

                toffsetX = (int)((lnk.portnum + 1) * tdx);
                toffsetY = (int)((lnk.portnum + 1) * tdy);
                switch (relToSide) {
                    case TOP:
                        // Mirrors the source-side rule: a source to the right counts top-edge
                        // slots from the right corner.
                        if (relFromSide == RIGHT )
                        lnk.tx = lnk.to.x() + lnk.to.w() - toffsetX - 16;
                        else
                        lnk.tx = lnk.to.x() + toffsetX;
                        lnk.ty = lnk.to.y();
                        break;
                    case BOTTOM:
                        lnk.tx = lnk.to.x() + toffsetX;
                        lnk.ty = lnk.to.y() + lnk.to.h();
                        break;
                    case LEFT:
                        lnk.ty = lnk.to.y() + toffsetY + 16;
                        lnk.tx = lnk.to.x() ;
                        break;
                    case RIGHT:
                        lnk.ty = lnk.to.y() + toffsetY + 16;
                        lnk.tx = lnk.to.x() + lnk.to.w();
                        break;
                }
            }
            
            // A link from the error page enters the target's left edge at its slot height,
            // starting PAGE_GAP further left on the same y, so the link is horizontal.
            if (lnk.from == document.ERROR_PAGE) {
                int toPorts = 0;
                if (lnk.to.pointsTo != null)
                    toPorts = lnk.to.pointsTo.size();
                if(lnk.to.pointedTo != null) {
                    toPorts += lnk.to.pointedTo.size();
                }
                tdx = (lnk.to.w() - 16f)/(float)(toPorts + 1);
                tdy = (lnk.to.h() - 16f)/(float)(toPorts + 1);
                lnk.portnum = lnk.to.nextPortnum++;
                toffsetX = (int)((lnk.portnum + 1) * tdx);
                toffsetY = (int)((lnk.portnum + 1) * tdy);
                lnk.tx = lnk.to.x();
                lnk.ty = lnk.to.y() + toffsetY + 16;
                lnk.fx = lnk.tx - PAGE_GAP;
                lnk.fy = lnk.ty;
            } else if (lnk.to == document.ERROR_PAGE) {
                int fromPorts = 0;
                if (lnk.from.pointsTo != null) {
                    fromPorts = lnk.from.pointsTo.size();
                }
                if(lnk.from.pointedTo != null) {
                    fromPorts += lnk.from.pointedTo.size();
                }
                lnk.portnum = lnk.from.nextPortnum++;
                fdx = (lnk.from.w() - 16f)/(float)(fromPorts + 1);
                fdy = (lnk.from.h() - 16f)/(float)(fromPorts + 1);
                foffsetX = (int)((lnk.portnum + 1) * fdx);
                foffsetY = (int)((lnk.portnum + 1) * fdy);
                lnk.fx = lnk.from.x() + lnk.from.w();
                lnk.fy = lnk.from.y() + foffsetY + 16;
                lnk.tx = lnk.fx + PAGE_GAP;
                lnk.ty = lnk.fy;
                fportOffsetX = 4;
                fportOffsetY = 0;
            }
            // Every link is routed here, including error-page links, whose from and to pages are
            // both passed to relativeLocation inside layoutArc.
            layoutArc (lnk, metrics);
        }
        assert maxX != -1;
        assert maxY != -1;
        // The asserts hold because the page list is non-empty and every page raised maxX and maxY
        // past -1.
        return new Dimension(maxX + PAGE_PADDING, maxY + PAGE_PADDING);
    }

    
    /**
     * Layout arcs connecting pages.
     */
    protected void layoutArc(Link c, FontMetrics metrics) {
        // Position of the outcome string
        int fontHeight = metrics.getHeight();
        int descent = metrics.getDescent();

        // The label starts 8px right of the source point with its baseline 3px above it; ly is the
        // top of the text box, found by stepping up a font height from the baseline and back down
        // by the descent.
        c.lx = c.fx + 8;
        c.lw = PageFlowGraph.getStringWidth(metrics, c.outcome);
        c.lby = c.fy - 3;
        c.ly = c.lby + descent - fontHeight;
        c.lh = fontHeight;
        
        int x1 = c.fx;
        int y1 = c.fy;
        int x2 = c.tx;
        int y2 = c.ty;
        
        // ARC_LINE selects a five-point route made of right angles. Any other value gives one
        // straight segment.
        if (PageFlowGraph.linkType == PageFlowGraph.ARC_LINE) { // bent line
            // Five points: start, a stub out of the source side, a corner, a stub out of the
            // target side, end; every segment is horizontal or vertical.
            c.arcX = new int[5];
            c.arcY = new int[5];
            
            c.arcX[0] = x1;
            c.arcY[0] = y1;
            
            int fromSide = relativeLocation(c.from, c.to);
            // A fixed 10px per port number staggers parallel stubs; e.g. a TOP start at y=200 with
            // portnum 1 gives arcY[1]=200-50-10=140.
            fdx = 10;
            fdy = 10;
            tdx = 10;
            tdy = 10;
            switch (fromSide) {
                case TOP:
                    c.arcX[1] = x1; 
                    c.arcY[1] = y1 - 50 - ((int)(fdy * c.portnum));
                    break;
                case BOTTOM:
                    c.arcX[1] = x1;
                    c.arcY[1] = y1 + 50 + ((int)(fdy * c.portnum));
                    break;
                case LEFT:
                    c.arcX[1] = x1 - 50 - (int)(fdx * c.portnum); 
                    c.arcY[1] = y1;
                    break;
                case RIGHT:
                    c.arcX[1] = x1 + 50 + ((int)(fdx * c.portnum));
                    c.arcY[1] = y1;
                    break;
            }
                        
            int toSide = relativeLocation(c.to, c.from);
            switch (toSide) {
                case TOP:
                    c.arcX[3] = x2; 
                    c.arcY[3] = y2 - 50 - ((int)(tdy * c.portnum));
                    // The target stub is clamped so it never goes beyond the source stub in the
                    // same direction, which keeps the horizontal run between them at one level.
                    if (c.arcY[3] < c.arcY[1])
                        c.arcY[3] = c.arcY[1];
                    break;
                case BOTTOM:
                    c.arcX[3] = x2;
                    c.arcY[3] = y2 + 50 + ((int)(tdy * c.portnum));
                    if (c.arcY[3] > c.arcY[1])
                        c.arcY[3] = c.arcY[1];
                    break;
                case LEFT:
                    c.arcX[3] = x2 - 50 - (int)(tdx * c.portnum); 
                    c.arcY[3] = y2;
                    if (c.arcX[3] < c.arcX[1])
                        c.arcX[3] = c.arcX[1];
                    break;
                case RIGHT:
                    c.arcX[3] = x2 + 50 + ((int)(tdx * c.portnum));
                    if (c.arcX[3] > c.arcX[1])
                        c.arcX[3] = c.arcX[1];
                    c.arcY[3] = y2;
                    break;
            }
            // A vertical source stub puts the corner at the source stub's height and the target
            // stub's x; a horizontal one uses the source stub's x and the target stub's height.
            // Either way segments 1-2 and 2-3 stay axis-aligned.
            if (fromSide == TOP || fromSide == BOTTOM) {
                c.arcX[2] = c.arcX[3];
                c.arcY[2] = c.arcY[1];
            } else {
                c.arcX[2] = c.arcX[1];
                c.arcY[2] = c.arcY[3];
            }

            c.arcX[4] = x2;
            c.arcY[4] = y2;
        } else { // straight line
            c.arcX = new int[2];
            c.arcY = new int[2];
            c.arcX[0] = x1;
            c.arcY[0] = y1;
            
            c.arcX[1] = x2;
            c.arcY[1] = y2; 
        }

        // Find angle of the first line segment
        c.la = Math.atan2(c.arcY[1] - c.arcY[0], 
                          c.arcX[1] - c.arcX[0]);
        
    }
    
    /**
     * Tests run in the order above, right, left, below, and each needs a strict gap. A diagonal
     * neighbour above-right therefore counts as TOP, and overlapping or touching pages also fall
     * back to TOP. E.g. current (0,0,100,100) with with at x=150, y=50 gives RIGHT because 150 >
     * 0+100.
     */
    public int relativeLocation(Page currentPage, Page with) {
        int w1 = currentPage.w();
        int h1 = currentPage.h();
        int x1 = currentPage.x();
        int y1 = currentPage.y();
        
        int w2 = with.w();
        int h2 = with.h();
        int x2 = with.x();
        int y2 = with.y();

        int location = TOP;
        // is with above currentPage ?
        if (y2 + h2 < y1) {
            return location = TOP;
        // is with right of currentPage ?
        } else if (x2 > x1 + w1) {
            return location = RIGHT;
        // is with left of currentPage ?
        } else if (x2 + w2 < x1) {
            return location = LEFT;
        // is with below currentPage ?
        } else if (y2 > y1 + h1) {
            return location = BOTTOM;
        }
        // default is above
        return location;
    }
    
    public boolean intersectsAnyPage(Page currentPage) {
        for (int i = 0; i < pages.size(); i++) {
            Page page2 = (Page) pages.get(i);
            if (currentPage == page2)
                continue;
            // The shared-corner test also catches pages of zero width or height, for which
            // Rectangle.intersects returns false.
            if ((currentPage.x() == page2.x() &&
                    (currentPage.y() == page2.y()))) {
                return true;
            }
            Rectangle r1 = new Rectangle(currentPage.x(), currentPage.y(),
                                         currentPage.w(), currentPage.h());
            Rectangle r2 = new Rectangle(page2.x(), page2.y(),
                                         page2.w(), page2.h());
            if (r1.intersects(r2)) {
                return true;
            }
            
        }
        return false;
    }
    
    /**
     * Scans rows: it starts at (PAGE_GAP, PAGE_GAP) and steps right by width plus gap. With
     * w()=100 the x values are 75, 250, 425 and so on, and it wraps to the next row, one page
     * height plus gap lower, once x+PAGE_GAP passes the graph width.
     */
    public void adjustPosition(Page currentPage)  {
        // start at the top left corner
        currentPage.setX(PAGE_GAP);
        currentPage.setY(PAGE_GAP);
        // Quick and dirty intersection algorithm
        
        int count = 0;
        int maxCount = 1000;
        while (intersectsAnyPage(currentPage)) {
            // put it to the right
            currentPage.setX(currentPage.x() + currentPage.w() + PAGE_GAP);
            // if it overflows, put it one row down
            if (currentPage.x() + PAGE_GAP > document.graph.getWidth() ) {
                currentPage.setX(PAGE_GAP);
                // row height is height of page plus gap
                currentPage.setY(currentPage.y() + 
                        currentPage.h() + PAGE_GAP);
            }
            // The loop ends at the first free slot or after about a thousand moves, whichever
            // comes first; the page then stays where the last move put it, even if it still
            // overlaps.
            if (count++ > maxCount || !intersectsAnyPage(currentPage))
                break;
        }
        
        // Repeats the wrap test, since the loop can exit with x already past the right edge.
        if (currentPage.x() + PAGE_GAP > document.graph.getWidth() ) {
            currentPage.setX(PAGE_GAP);
            // row height is height of page plus gap
            currentPage.setY(currentPage.y() + 
                    currentPage.h() + PAGE_GAP);
        }
        // The chosen coordinates are saved so later layouts see x and y set and skip placement.
        currentPage.saveLocation();
    }
}
