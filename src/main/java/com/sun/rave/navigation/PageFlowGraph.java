package com.sun.rave.navigation;

import com.sun.jsfcl.xhtml.FormNamePanel;
import com.sun.rave.css2.PageBox;
import com.sun.rave.designer.DesignViewsCookie;
import com.sun.rave.designer.WebForm;
import com.sun.rave.designtime.DesignBean;
import com.sun.rave.insync.UndoEvent;
import com.sun.rave.insync.models.FacesModel;
import com.sun.rave.insync.models.FacesModelSet;
import com.sun.rave.project.model.GenericFolder;
import com.sun.rave.project.model.GenericItem;
import com.sun.rave.project.model.Project;
import com.sun.rave.project.model.WebAppProject;
import com.sun.rave.project.web.apps.WebFormIterator;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.ErrorManager;
import org.openide.NotifyDescriptor;
import org.openide.actions.CopyAction;
import org.openide.actions.CutAction;
import org.openide.actions.DeleteAction;
import org.openide.actions.PasteAction;
import org.openide.awt.JPopupMenuPlus;
import org.openide.awt.MouseUtils;
import org.openide.awt.StatusDisplayer;
import org.openide.cookies.OpenCookie;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileSystem;
import org.openide.filesystems.Repository;
import org.openide.loaders.DataFolder;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectNotFoundException;
import org.openide.nodes.Node;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.util.Utilities;
import org.openide.util.actions.SystemAction;
import org.openide.windows.TopComponent;
import org.w3c.dom.Element;

public class PageFlowGraph extends JComponent 
implements ActionListener, SwingConstants, ComponentListener {
    
    public static final int STRAIGHT_LINE = 0;
    public static final int ARC_LINE      = 1;
    
    /**
     * This field is static, so every graph shares one link style. The constructor and the
     * link-type menu item both overwrite it for all open graphs.
     */
    public static int linkType = STRAIGHT_LINE;
    
    private static final boolean debugmouse = false;
    
    /** Set to true for some debugging of mouse/keyboard operations. */
    private static final boolean skipMouseMotion = 
	debugmouse && // includes these as well
	true;
    
    /** Reference to the TopComponent for the graph */
    private NavigationView topcomp;
    
    /** MouseHandler instance responsible for handling all mouse interaction */
    private MouseHandler mouseHandler;
    
    /** Viewport for the Page Flow graph because it's within a ScrollPane */
    private JViewport viewport;
    
    /** Reference to the Layout object. This is referenced to lay out the graph
     * according to whatever layout is used. Currently there are two layouts.
     * FlatLayout and DraggabbleLayout are the two that currently exist
     */
    private Layout layout;
    
    private Point prevPos;
    private boolean pageDragOn=false;
    private Page draggedPage;
    
    private boolean draggableLayout=false;
    
    JPopupMenu popupMenu;
    
    Project project;
    
    Color canvasBackground     = new Color(240, 240, 240);
    Color pageBackground       = new Color(255, 254, 215);
    Color pageDarkBackground   = new Color(207, 206, 167);
    Color selPageBackground    = new Color(255, 206, 183);
    Color selPageDarkBackground= new Color(207, 174, 151);
    
    Color pageBorder           = new Color(  0,   0,   0);
    Color pageLabel            = Color.black;
    Color beanBackground       = new Color(192, 192, 192, 160);
    Color alertLabel           = Color.black;
    Color arcColor             = Color.black;
    Color connectedColor       = new Color(255, 238, 215);
    Color selArcColor          = new Color(160, 0, 0);
    Color selPageLabel         = selArcColor;
    
    static final int LINK_THRESHOLD = 10;
    static final int PAGEWIDTH  = 80;
    static final int ZOOMEDPAGEWIDTH  = 160;
    static final int PAGEHEIGHT = 110;
    static final int ZOOMEDPAGEHEIGHT = 220;
    static final int EARSIZE    = 16;
    static final int ARROWSIZE  = 8;
    static final int ICONSIZE   = 16;
    static final int ICONSPACING = 3;
    static final int ARROWSIZEROT = 5;
    static final int PORTWIDTH  = 50;
    static final int PORTHEIGHT = 12;
    static final int PORTNIBWIDTH = 8;
    static final int PORTNIBHEIGHT = 6;
    static final int YSPACING   = 40;
    static final int XSPACING   = 100;
    static final int LEFT_OFFSET = 24;
    static final int TOP_OFFSET  = 24;
    static final int SCROLLZONE = 80;
    
    /** The data model */
    private Document document;
    
    private boolean layoutPagesDirty = true;
    private boolean layoutLinksDirty = true;
    
    private Font smallFont = null;
    /** Horizontal width of the visible portion */
    private int componentVisibleWidth = Integer.MAX_VALUE;
    
    private FontMetrics metrics;
    
    /** The "!" Error Icon */
    private static Image errorIcon;
    /** Dynamic object icon */
    private static Image dynamicIcon;
    /** Command icon */
    private static Image commandIcon;
    /** Lightbulb */
    private static Image ideaIcon;
    
    /**
     * This transform and the point arrays below are shared scratch space reused by every paint
     * call, and they are not reentrant.
     */
    private AffineTransform transform = new AffineTransform();
    
    int[] arrowHeadPointsX = new int[5];
    int[] arrowHeadPointsY = new int[5];
    
    int[] bypassEdgeX = new int[6];
    int[] bypassEdgeY = new int[6];
    
    int[] pagePointsX = new int[6];
    int[] pagePointsY = new int[6];
    
    int[] earPointsX = new int[4];
    int[] earPointsY = new int[4];
    
    /** The ordered list of selected objects */
    private ArrayList selected;
    
    private Page zoomed;
    private String beanStatus;
    
    /** The current tip */
    private String tip;
    /** Fade frame of the tip bulb */
    private int tipFrame = 0;
    private boolean previewing = true;
    private JMenuItem previewItem;
    private JMenuItem deleteItem;
    private JMenuItem openFormItem;
    private JMenuItem addButtonItem;
    private JMenuItem addLinkItem;
    private JMenuItem newFormItem;
    private ButtonGroup layoutMenubuttonGroup;
    private JMenu layoutSubMenu;
    
    // toggle between wired or straight line links
    private JCheckBoxMenuItem linkTypeMenuItem;
    // flat or draggable layout menu    
    private JCheckBoxMenuItem draggableLayoutMenuItem;
    
    /** Used for editing link outcomes */
    protected JTextField inlineEditor;
    protected Link editedLink;
    /** Used for setting the tip history */
    private String prevTip = null;
    
    private Timer runTimer;    
    

    
    public PageFlowGraph(NavigationView topcomp, Document document) {
	this.topcomp = topcomp;
	this.document = document;
	setBackground(canvasBackground);
	
	// Connect back to document
	document.graph = this;
	
	mouseHandler = new MouseHandler();
	addMouseListener(mouseHandler);
	addMouseMotionListener(mouseHandler);
	
	// Check for layoutType on proj props
	// Maintain the state of the Checkbox menu items using the properties
	// from the project.
	project = document.getProject();
	String layoutTypeProp = null;
	// Stored project properties choose the layout and the link type. Any layout value other than
	// "draggable" means flat, and any link value other than "arc" means straight. Without a
	// project, both keep their defaults.
	if (project != null) {
	    layoutTypeProp = project.getProperty("layoutType");
	    if (layoutTypeProp != null) {
		if (layoutTypeProp.equals("draggable")) {
		    draggableLayout = true;
		} else {
		    draggableLayout = false;
		}
	    } 
	    
	    String linkTypeProp = project.getProperty("linkType");
	    if (linkTypeProp != null) {
		if (linkTypeProp.equals("arc")) {
		    linkType = ARC_LINE;
		} else {
		    linkType = STRAIGHT_LINE;
		}
	    }
	}
	// Pick the layout matching the stored layout type
	layout = draggableLayout ? new DraggableLayout() : new FlatLayout();  
	
	// For viewport resizing to update the layout
	addComponentListener(this);    
    }
    
    /**
     * Detach from any previous viewport so resize events are not received twice. The argument must
     * not be null.
     */
    void setViewport(JViewport viewport) {
	if (this.viewport != null) {
	    this.viewport.removeComponentListener(this);
	}
	this.viewport = viewport;
	viewport.addComponentListener(this);        
    }
    
    public void shown() {
    }
    
    /**
     * Hiding the view always drops the zoom state.
     */
    public void hidden() {
	unzoom(null, true);
    }
    
    public void needLayout() {
	layoutPagesDirty = true;
	layoutLinksDirty = true;
    }
    
    /**
     * Unlike needLayout(), these values are assigned, not OR-ed in. Passing false clears a pending
     * dirty flag.
     */
    public void needLayout(boolean pages, boolean links) {
	layoutPagesDirty = pages;
	layoutLinksDirty = links;
    }
    
    boolean layoutPage(Page page) {
	return layout.computePageLayout(document, page, metrics);
    }
    
    /**
     * The layout receives "valid" flags, which are the negated dirty flags. If the zoomed page
     * cannot be laid out in place, a second pass keeps page positions (valid) but recomputes
     * links.
     */
    private void computeLayout() {
	Dimension size =
	    layout.computeLayout(document, getBounds(), metrics, zoomed,
        !layoutPagesDirty, !layoutLinksDirty);
	// See if a zoomed page can be zoomed in
	// the current layout. If it can then the above
	// will return with this zoomedpage and
	// it will have its zoomed bounds etc
	// set and be ready. However, if the zoomedpage
	// doesn't provide the valid layout we make
	// another default call to computeLayout to
	// have a new valid bounds to zoom it reasonably.
	if (zoomed != null) {
	    boolean r = layoutPage(zoomed);
	    if (r == false) {
		size = layout.computeLayout(document, getBounds(), metrics, zoomed,
        true, false);
	    }
	}
	
	// Both flags are cleared only after layout, and the preferred size is updated so the enclosing
	// scroll pane resizes to the computed extent.
	layoutPagesDirty = false;
	layoutLinksDirty = false;
	invalidate();
	setPreferredSize(size);
    }
    
    /**
     * Event is generated when the window is resized.
     */
    public void componentResized(ComponentEvent e) {
	
	// The graph listens to itself and to its viewport, and only viewport events count. Only a
	// width change triggers a new layout. The initial Integer.MAX_VALUE width makes the first
	// viewport resize relayout.
	if (!(e.getSource() instanceof JViewport))
	    return;
	
	JViewport viewPort = (JViewport) e.getSource();
	if (componentVisibleWidth != viewPort.getExtentSize().width) {
	    componentVisibleWidth = viewPort.getExtentSize().width;
	    needLayout();
	    repaint();
	}
    }
    
    public void componentHidden(ComponentEvent e) {
    }
    
    public void componentMoved(ComponentEvent e) {
    }
    
    public void componentShown(ComponentEvent e) {
    }
    
    FontMetrics getMetrics() {
	return metrics;
    }
    
    /**
     * A null string measures 0. Width is the sum of per-character advances.
     */
    static int getStringWidth(FontMetrics metrics,
			      String s) {
	int w = 0;
	if (s == null)
	    return 0;
	int n = s.length();
	for (int j = 0; j < n; j++) {
	    w += metrics.charWidth(s.charAt(j));
	}
	
	return w;
    }
    
    /** Return the "!" error icon */
    private static Image getErrorIcon() {
	// Icons are loaded on first use and cached in static fields shared by all graphs.
	if (errorIcon == null)
	    errorIcon = 
		Utilities.loadImage("com/sun/rave/navigation/error.gif");
	return errorIcon;                
    }
    
    /** Return the dynamic object icon */
    private static Image getDynamicIcon() {
	if (dynamicIcon == null)
	    dynamicIcon = 
		Utilities.loadImage("com/sun/rave/navigation/dynamic.gif");
	return dynamicIcon;                
    }
    
    /** Return the command icon */
    static Image getCommandIcon() {
	if (commandIcon == null)
	    commandIcon = 
		Utilities.loadImage("com/sun/rave/navigation/command.gif");
	return commandIcon;                
    }
    
    /** The light bulb icon */
    static Image getIdeaIcon() {
	if (ideaIcon == null)
	    ideaIcon = 
		Utilities.loadImage("com/sun/rave/navigation/lightbulb.gif");
	return ideaIcon;                
    }
    
    protected void paintComponent(Graphics g) {
	super.paintComponent(g);
	Graphics2D g2d = (Graphics2D)g;
	
	// The small font and its metrics are created on the first paint and kept afterwards. The font
	// is two points below the component font, with a minimum of 1, so a 12-point font gives 10.
	// Layout and page painting read metrics, so this must run before computeLayout.
	if (smallFont == null) {
	    Font f = getFont();
	    int size = f.getSize();
	    size = size - 2;
	    if (size <= 0)
		size = 1;
	    smallFont = f.deriveFont(Font.PLAIN, size);
	    Toolkit kit = getToolkit();
	    metrics = kit.getFontMetrics(smallFont);
	}
	
	if (smallFont != null)
	    g2d.setFont(smallFont);
	
	// Layout is lazy. Dirty flags set anywhere take effect here, only once metrics exist.
	if (layoutPagesDirty || layoutLinksDirty) {
	    computeLayout();
	}
	
	Rectangle alloc = getBounds();
	g2d.setColor(canvasBackground);
	g2d.fillRect(0, 0, alloc.width, alloc.height);
	
	g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	
	// Links are painted before pages, so page bodies cover the link lines where they cross.
	ArrayList links = document.getLinks();
	int n = links.size();
	for (int i = 0; i < n; i++) {
	    paintLink(g2d, (Link)links.get(i));
	}
        
	// paintPage narrows the clip with clipRect, so the clip is saved here and restored after every
	// page. Without that, each later page would be clipped to the earlier ones.
	Rectangle clip = g2d.getClipBounds();
	ArrayList pages = document.getPages();
	{
	    n = pages.size();
	    for (int i = 0; i < n; i++) {
		Page page = (Page)pages.get(i);
		paintPage(g2d, page);
		g2d.setClip(clip);
	    }
	}
	// Links touching the error page take priority over the create-page and create-link hints.
	if ((document.ERROR_PAGE.pointsTo != null && 
	    document.ERROR_PAGE.pointsTo.size() > 0) || 
	    (document.ERROR_PAGE.pointedTo != null && 
	    document.ERROR_PAGE.pointedTo.size() > 0)) {
	    setTip(NbBundle.getMessage(PageFlowGraph.class,
	    "FixLinkErrorTip"));
	} else if (links.size() == 0)  {
	    if (pages.size() > 0 && tip == null) {
		if (pages.size() == 1) {
		    String createPageTip = NbBundle.getMessage(PageFlowGraph.class,
		    "CreatePageTip");
		    if (draggableLayout) 
			createPageTip = createPageTip + " "
			    + NbBundle.getMessage(PageFlowGraph.class,
			    "DragPageTip");
		    setTip(createPageTip);
		} else {
		    String createLinkTip = NbBundle.getMessage(PageFlowGraph.class,
		    "CreateLinkTip");
		    if (draggableLayout) 
			createLinkTip = createLinkTip + " " 
			    +  NbBundle.getMessage(PageFlowGraph.class,
			    "DragPageTip");
		    setTip(createLinkTip);
		}
	    }
	} 
	
	// This first getTip call also advances the fade state. The later call for the local variable
	// then sees no change.
	if (getTip() == null) {
	    if (draggableLayout) {
		setTip(NbBundle.getMessage(PageFlowGraph.class,
		"DragPageTip"));
	    } else {
		setTip(null);
	    }    
	}
	String tip = getTip();
	
	if (tip != null && mouseHandler.isMouseOver()) {
	    int x = 3, y = 3;
	    // Offsetting by the view position keeps the tip in the visible top-left corner while the
	    // canvas is scrolled.
	    if (viewport != null) {
		Point p = viewport.getViewPosition();
		x += p.x;
		y += p.y;
	    }
	    
	    Image icon = getIdeaIcon();
	    if (icon != null) {
		Composite oldComposite = null;
		// A tipFrame of 0 means no fade, and the composite is left untouched. Otherwise alpha =
		// (255 - tipFrame) / 255, so the bulb fades in: frame 255 is invisible, and frame 130
		// gives about 0.49.
		if (tipFrame != 0) {
		    oldComposite = g2d.getComposite();
		    AlphaComposite alpha =
			AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
			(255-tipFrame)/255.0f);
		    g2d.setComposite(alpha);
		}
		transform.setToTranslation(x,y);
		g2d.drawImage(icon, transform, null);
		if (oldComposite != null) {
		    g2d.setComposite(oldComposite);
		}
		
		x += ICONSIZE + ICONSPACING;
	    }
	    int fontHeight = metrics.getHeight();
	    // The baseline is centred against the 16 px icon. With fontHeight 12 and descent 3, the
	    // text lands at y + 12 - 3 + 2 = y + 11.
	    g2d.drawString(tip, x, y + fontHeight -
	    metrics.getDescent() + (ICONSIZE-fontHeight)/2);
	}
	
	// Ports and outcome labels are painted after the pages so they stay visible on top of page
	// bodies.
	n = links.size();
	for (int i = 0; i < n; i++) {
	    paintPort(g2d, (Link)links.get(i));
	}
	
	// Show drag line of the current mouse motion
	Point dragCurr = mouseHandler.getDragPos();
	if (dragCurr != null) {
	    // While a page is being moved, no rubber-band link line is drawn, only the bean highlight.
	    if (!pageDragOn) {
		Point dragBegin = mouseHandler.getDragStart();
		int x1 = dragBegin.x;
		int y1 = dragBegin.y;
		int x2 = dragCurr.x;
		int y2 = dragCurr.y;

		g2d.setColor(selArcColor);
		g2d.drawLine(x1, y1, x2, y2);
		paintArrow2(g2d, x1, y1, x2, y2);
	    }
	    PageBean b = mouseHandler.getDragBean();
	    Page p = mouseHandler.getPointerBeanPage();
	    if (b != null && p != null)
	    g2d.drawRect(p.x()+b.lx, p.y()+b.ly, b.lw+1, b.lh+1);
	} else {
	    PageBean b = mouseHandler.getPointerBean();
	    Page p = mouseHandler.getPointerBeanPage();
	    if (b != null && p != null) 
	    g2d.drawRect(p.x()+b.lx, p.y()+b.ly, b.lw+1, b.lh+1);
	}
	
	// Antialiasing was switched on above only for this component's drawing and is switched back
	// off here.
	g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
    }

    /**
     * Only links that already have arc coordinates are drawn. The stroke is saved because a
     * selected link is drawn 1.5 px wide.
     */
    private void paintLink(Graphics2D g2d, Link c) {
    	boolean isSelected = isSelected(c);
    	if (c.arcX !=null && c.arcY != null) {
	    Stroke stroke = g2d.getStroke();
	    if (isSelected) {
		g2d.setColor(selArcColor);
		g2d.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
	    } else {
		g2d.setColor(arcColor);
	    }
            int n = c.arcX.length;
	    g2d.drawPolyline(c.arcX, c.arcY, n);
	    
	    // The draggable layout points the head along the last segment, which needs at least two
	    // arc points. The flat layout always points east.
	    if (draggableLayout) {
		paintArrow2(g2d, c.arcX[n-2], c.arcY[n-2], c.arcX[n-1], c.arcY[n-1]);
	    } else {
		paintArrow(g2d, c.arcX[n-1], c.arcY[n-1], EAST);
	    }
	    
	    // restore stroke
	    g2d.setStroke(stroke);
	    // The error icon marks the end of a link that starts or ends at the error page.
	    if (c.from == document.ERROR_PAGE) {
		paintError(g2d, c.fx - EARSIZE, c.fy - ARROWSIZE);
	    }
	    if (c.to == document.ERROR_PAGE) {
		paintError(g2d, c.tx, c.ty - ARROWSIZE);
	    }
	}
    }
    
    private void paintPort(Graphics2D g2d, Link c) {
	boolean isSelected = isSelected(c);
	
	g2d.setColor(isSelected ? selPageLabel : pageLabel);
	if (c.outcome != null) {
        // In the draggable layout the outcome label is drawn rotated along
        // the link. The label size from layout is used for bounds detection
        // and selection, so the font size is left alone and only the text
        // is rotated.
		if (draggableLayout) {
			// for rotating the outcomes to be angled.
			String label = c.outcome;
			double angr = c.la;            
            int x1 = c.lx;
            int y1 = c.lby;
			Rectangle2D textMetr = g2d.getFontMetrics().getStringBounds(label, g2d);
			AffineTransform oldat = g2d.getTransform();
			AffineTransform at = new AffineTransform();            
			// The angle is normalised to the range 0 to 2π. Labels pointing leftwards (between 90°
			// and 270°) are turned a further 180° from a point one label width along the link,
			// less 16 px, so they read left to right.
			if (angr < 0)
				angr += 2 * Math.PI;
			// Labels pointing to the left are turned by another 180 degrees
			// so that they are not drawn upside down.
			if (angr > Math.PI/2 && angr < 3*Math.PI/2) {
                            int xx1 = x1+(int)(textMetr.getWidth()*Math.cos(angr))-16;
			    int yy1 = y1+(int)(textMetr.getWidth()*Math.sin(angr));
			    at.setToRotation(angr+Math.PI,xx1,yy1);            
			    g2d.transform(at);
			    g2d.drawString(label, xx1, yy1);
                        } else {
                            at.setToRotation(angr, x1, y1);
                            g2d.transform(at);
			    g2d.drawString(label, x1, y1);
                        }
                        // Restore the transform, or every later drawing call would be rotated.
                        g2d.setTransform(oldat);
		} else {
		g2d.drawString(c.outcome, c.lx, c.lby);
		}
	}
	// Links from the error page get no port nib. getPortAt skips them as well, so what is drawn
	// and what can be hit stay consistent.
	if (c.from != document.ERROR_PAGE) {
		g2d.setColor(arcColor);
	    g2d.drawRect(c.fx - (PORTNIBWIDTH/2), c.fy - (PORTNIBHEIGHT/2), PORTNIBWIDTH, PORTNIBHEIGHT);
	    
	    boolean isPageSelected = isSelected(c.from);
	    
	    g2d.setColor(
		isSelected || isPageSelected ? selPageDarkBackground : pageDarkBackground);
	    // The fill is inset one pixel inside the 8×6 outline. At fx = 100, fy = 50, the outline
	    // spans 96–104 by 47–53, and the fill starts at 97,48 with size 7×5.
	    g2d.fillRect(c.fx - ((PORTNIBWIDTH/2)-1), c.fy - ((PORTNIBHEIGHT/2)-1), 
		PORTNIBWIDTH-1, PORTNIBHEIGHT-1);
	}
    }
    
    /**
     * This draws a two-stroke head at (x2,y2) pointing along the line from (x1,y1). Each stroke
     * reaches back K = 7 px along the line and L = sqrt(64 - 49) ≈ 3.87 px sideways. For a
     * horizontal line of length 100 from (0,0), the barbs end at (93,3) and (93,-3) after int
     * truncation.
     */
    public void paintArrow2(Graphics2D g, int x1, int y1, int x2, int y2) {
	// Set the length & width of the arrow head
	int N=8;
	int K=7;
	double L = Math.sqrt(N*N - K*K);
	
	// Difference (X2,Y2)-(X1,Y1) is vector of line.
	// (x, y) is vector length (a,b)
	int x = x2 - x1;
	int y = y2 - y1;
	// Use length of the vector to convert distance into
	// fraction of the vector length
	double A = Math.sqrt(x*x + y*y);
	
	// Compute two "arrow" line segments, keeping the
	// same vector direction as the main line, but
	// shortening and rotating od the vector..
	
	// This computes the arrow line segment on the left side.
	int x3 = (int)((A-K)/A*x - L/A*y);
	int y3 = (int)((A-K)/A*y + L/A*x);
	
	// This computes the arrow line segment on the right side.
	int x5 = (int)((A-K)/A*x + L/A*y);
	int y5 = (int)((A-K)/A*y - L/A*x);
	
	int x4 = x1 + x3;
	int y4 = y1 + y3;
	
	int x6 = x1 + x5;
	int y6 = y1 + y5;
	
	g.drawLine(x2,y2,x4,y4);
	g.drawLine(x2,y2,x6,y6);
    }
    
    /**
     * This draws a closed five-point head whose tip is at (x,y). EAST gives xfac -1, so the barbs
     * lie to the left and the arrow points right. With x = 200, the barbs sit at x 192 (y ± 5) and
     * the notch at x 196. Only EAST and WEST are accepted.
     */
    private void paintArrow(Graphics2D g2d, int x, int y, int direction) {
	
	int xfac = 1;
	if (direction == EAST) {
	    xfac = -1;
	} else {
	    assert direction == WEST;
	}
	
	arrowHeadPointsX[0] = x;
	arrowHeadPointsY[0] = y;
	
	arrowHeadPointsX[1] = x + (xfac*ARROWSIZE);
	arrowHeadPointsY[1] = y - (  ARROWSIZEROT);
	
	arrowHeadPointsX[2] = x + (xfac*ARROWSIZE/2);
	arrowHeadPointsY[2] = y;
	
	arrowHeadPointsX[3] = x + (xfac*ARROWSIZE);
	arrowHeadPointsY[3] = y + (  ARROWSIZEROT);
	
	arrowHeadPointsX[4] = x;
	arrowHeadPointsY[4] = y;
	
	g2d.drawPolyline(arrowHeadPointsX, arrowHeadPointsY, 5);
    }
    
    private void paintError(Graphics2D g2d, int x, int y) {
	Image errorIcon = getErrorIcon();
	if (errorIcon != null) {
	    transform.setToTranslation(x, y);
	    g2d.drawImage(errorIcon, transform, null);
	}
    }
    
    /**
     * The clip is widened by one pixel for borders drawn at x + w and y + h, and extended one text
     * line plus 5 px above the page. That is where the title of a zoomed, previewed page is drawn.
     */
    private void paintPage(Graphics2D g2d, Page page) {
	
	int fontHeight = metrics.getHeight();
	int n;
	
	int x = page.x();
	int y = page.y();
	int w = page.w();
	int h = page.h();
	
	// Start the clipping zone above the maximum possible height of the page to account for page outcomes
	// Also included is an offset of 5 pixels to avoid the page label to be cut off   
	g2d.clipRect(x, y - fontHeight - 5, w + 1, h + 1 + fontHeight + 5); 
	
	Paint oldPaint = g2d.getPaint();
	
	boolean isSelected = isSelected(page);
	
	Color normal;
	Color dark;
	if (isSelected) {
	    normal = selPageBackground;
	    dark = selPageDarkBackground;
	} else {
	    normal = pageBackground;
	    dark = pageDarkBackground;
	}
	
	// This local flag only tells whether this page has a preview image. It is unrelated to the
	// field of the same name that gates updatePreviews.
	boolean previewing = false;
	if (page.previewImage != null) {
	    previewing = true;
	    transform.setToTranslation(x, y);
	    if (page == zoomed) {
		g2d.drawImage(page.previewZoomedImage, transform, null);
	    } else {
		g2d.drawImage(page.previewImage, transform, null);
	    }
	    g2d.setColor(pageBorder);
	    g2d.drawRect(x, y, w, h);
	} else {
	    
	    g2d.setColor(normal);
	    
	    GradientPaint paint =
		new GradientPaint(x, y, normal, x+w, y+h, dark);
	    g2d.setPaint(paint);
	    
	    Composite oldc = g2d.getComposite();
	    
	    // Just make the page > 0 transparent
	    Composite c = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f);
	    g2d.setComposite(c);
	    
	    // Six points trace the outline with the dog-ear cut off. The fill uses the first five,
	    // while the outline uses all six so that it closes back at the start.
	    pagePointsX[0] = x;
	    pagePointsY[0] = y;
	    
	    pagePointsX[1] = x + w - EARSIZE;
	    pagePointsY[1] = y;
	    
	    pagePointsX[2] = x + w;
	    pagePointsY[2] = y + EARSIZE;
	    
	    pagePointsX[3] = x + w;
	    pagePointsY[3] = y + h;
	    
	    pagePointsX[4] = x;
	    pagePointsY[4] = y + h;
	    
	    pagePointsX[5] = x;
	    pagePointsY[5] = y;
	    
	    // The body is filled with a gradient from the top-left (normal) to the bottom-right
	    // (dark), at 0.8 opacity.
	    g2d.fillPolygon(pagePointsX, pagePointsY, 5);
	    
	    
	    g2d.setPaint(oldPaint);
	    
	    g2d.setColor(dark);
	    
	    earPointsX[0] = x + w - EARSIZE;
	    earPointsY[0] = y;
	    
	    earPointsX[1] = x + w - EARSIZE;
	    earPointsY[1] = y + EARSIZE;
	    
	    earPointsX[2] = x + w;
	    earPointsY[2] = y+EARSIZE;
	    
	    earPointsX[3] = x + w -EARSIZE;
	    earPointsY[3] = y;
	    
	    // The ear is filled as a triangle from three points. Four points are drawn so its outline
	    // closes.
	    g2d.fillPolygon(earPointsX, earPointsY, 3);
	    
	    g2d.setComposite(oldc);
	    
	    g2d.setColor(pageBorder);
	    
	    g2d.drawPolyline(pagePointsX, pagePointsY, 6);
	    g2d.drawPolyline(earPointsX, earPointsY, 4);
	}
	
	g2d.setColor(pageLabel);
	
	// By default the title sits 4 px in from the left, slightly above the vertical middle.
	int tx = x + 4;
	int ty = y + h/2 - 4;
	
	// Zoomed page and it has a preview - center the title
	if (page == zoomed) {
	    // On the zoomed page the title moves to the first line. With a preview, it moves one line
	    // plus 4 px above the page top and is centred: for w = 160 and a 60 px title, tx = x + 50.
	    ty = y + fontHeight - metrics.getDescent() + 2; // Baseline
	    
	    if (previewing) {
		// If I'm previewing I want the page title stuck to the top
		ty = ty -fontHeight - 4;
		
		int sw = getStringWidth(metrics, page.name);
		tx = x + (w-sw)/2;
	    } 
	    
	}
	g2d.drawString(page.name, tx, ty);
	if (page.model != null && page.model.isBusted()) {
	    // The error icon goes to the top-left corner when the title is lower down, and under the
	    // title when the title is on the first line or above the page.
	    if (ty > y + fontHeight) {
		paintError(g2d, x+4, y+4);
	    } else {
		paintError(g2d, x+4, ty + 2);
	    }
	}
	
	
	if (page == zoomed) {
	    
	    if (page.beans != null && page.beans.size() > 0) {
		int offset = 0;
		
		n = page.beans.size();
		
		// The shaded backdrop is the union of all bean boxes, each widened by 4 px. It is drawn
		// only over a preview, before the names, so the text stays on top. offset is always 0
		// here.
		if (previewing && n > 0) {
		    // Draw the highlight region around the beans specified by page.beans list
		    // Cycle through the beans to get the dimension to create the rectangle.
		    // Limiting it to just the beans on the page.beans list
		    // rather than all the beans on the page
		    int minx = Integer.MAX_VALUE ;
		    int miny = Integer.MAX_VALUE ;
		    int maxx = Integer.MIN_VALUE ;
		    int maxy = Integer.MIN_VALUE ;
		    for (int i = 0; i < n; i++) {
			PageBean b = (PageBean)page.beans.get(i);
                        
			int x1 = x + b.lx;
			int y1 = y + b.ly;
			
			int x2 = x1 + b.lw + 4;
			int y2 = y1 + b.lh;
			
                        
			if (x1 < minx) minx = x1;
			if (x2 > maxx) maxx = x2;
			if (y1 < miny) miny = y1;
			if (y2 > maxy) maxy = y2;            
		    }
		    // First fill an area as a background for the beans
		    g2d.setColor(beanBackground);
                    
		    g2d.fillRect(minx, miny + offset, maxx-minx, maxy-miny);
		    // Reset the graphics color to draw the bean text in the correct color
		    g2d.setColor(pageLabel);            
		}
		
		for (int i = 0; i < n; i++) {
		    PageBean b = (PageBean)page.beans.get(i);

		    g2d.drawString(b.name, x + b.lx + ICONSIZE + ICONSPACING, y + b.lby + offset);
		    
		    if (b.icon != null) {
			float ix = x + b.lx;
			float iy = y + b.ly + offset;
			transform.setToTranslation(ix, iy);
			g2d.drawImage(b.icon, transform, null);
		    }
		    
		    //Paint any error or dynamic icons (only one can be rendered at a time)
		    if (b.error == true && getErrorIcon() != null) {
			Image errorIcon = getErrorIcon();
			float ix = x + b.lx + b.lw + 2;
			float iy = y + b.ly + offset;
			transform.setToTranslation(ix, iy);
			g2d.drawImage(errorIcon, transform, null);        
		    } else  if (b.dynamic && getDynamicIcon() != null) {
			Image dynamicIcon = getDynamicIcon();
			float ix = x + b.lx + b.lw + 2;
			float iy = y + b.ly + offset;
			transform.setToTranslation(ix, iy);
			g2d.drawImage(dynamicIcon, transform, null);                    
		    }
		}
		// Now paint the links between the beans
		if (page.beanLinks != null && page.beanLinks.size() > 0) {
		    // Bean links are drawn dark over a preview image and light over the plain gradient.
		    g2d.setColor(previewing ? pageLabel : connectedColor);
		    
		    n = page.beanLinks.size();
		    for (int i = 0; i < n; i++) {
			PageBeanLink l = (PageBeanLink)page.beanLinks.get(i);
			
			g2d.drawLine(l.fx, l.fy + offset, l.tx, l.ty);
		    }
		    
		    
		}
	    } else {
		// The status text (scanning, errors, no beans) appears only while the zoomed page has no
		// beans to show.
		if (beanStatus != null) {
		    g2d.setColor(alertLabel);
		    g2d.drawString(beanStatus, x+3, y + h - 10);
		}
	    }
	}
    }
    
    
    
    
    
    /**
     * Edges are inclusive. Where pages overlap, the first page in list order wins, which is the
     * one painted underneath.
     */
    private Page getPageAt(Point e) {
	ArrayList pages = document.getPages();
	
	int n = pages.size();
	for (int i = 0; i < n; i++) {
	    Page p = (Page)pages.get(i);
	    
	    if ((e.x >= p.x()) && (e.x <= (p.x()+p.w()))&&
		(e.y >= p.y()) && (e.y <= (p.y()+p.h()))) {
		return p;
	    }
	}
	return null;
    }
    
    private PageBean getBeanAt(Page p, Point e) {
	if (p.beans == null || p.beans.size() == 0)
	    return null;
	int n = p.beans.size();
	
	for (int i = 0; i < n; i++) {
	    PageBean b = (PageBean)p.beans.get(i);
	    
	    // Bean boxes are stored relative to their page's origin.
	    int bx1 = b.lx + p.x();
	    int bx2 = bx1 + b.lw;
	    
	    int by1 = b.ly + p.y();
	    int by2 = by1 + b.lh;
	    
	    if (e.x >= bx1 && e.x <= bx2 && e.y >= by1 && e.y <= by2) {
		return b;
	    }
	}
	return null;
    }
    
    private Link getPortAt(Point e) {
	ArrayList links = document.getLinks();
	
	int n = links.size();
	
	for (int i = 0; i < n; i++) {
	    Link c = (Link)links.get(i);
	    if (c.from != document.ERROR_PAGE) {
		
		int x1 = c.fx - (PORTNIBWIDTH/2);
		int x2 = x1 + PORTNIBWIDTH;
		
		int y1 = c.fy - (PORTNIBHEIGHT/2);
		int y2 = y1 + PORTNIBHEIGHT;
		
		if (e.x >= x1 && e.x <= x2 && e.y >= y1 && e.y <= y2)
		    return c;
	    }
	}
	
	return null;
    }
    
    
    /**
     * Hits are checked in this order: an exact hit on a label box wins, then the nearest segment
     * or arrow head within LINK_THRESHOLD (10 px).
     */
    private Link getLinkAt(Point e) {
	ArrayList links = document.getLinks();
	
	int n = links.size();
	
	for (int i = 0; i < n; i++) {
	    Link c = (Link)links.get(i);
	    
	    if (e.x >= c.lx && e.x <= c.lx + c.lw &&
		e.y >= c.ly && e.y <= c.ly + c.lh) {
		return c;
	    }
	    
	}
	
	Link best = null;
	int bestDist = Integer.MAX_VALUE;
	// Check to see if we're inside the bounds of a link and if
	// so, is it within 10 pixels of it?
	n = links.size();
	for (int i = 0; i < n; i++) {
	    Link c = (Link)links.get(i);
	    
	    int m = c.arcX.length;
	    for (int j=0; j<m-1; j++) {
		// Segments are treated as axis-aligned. Equal x endpoints count as vertical, and anything
		// else is measured as horizontal at the y of its first point. Every link reached here must
		// have arc coordinates.
		if (c.arcX[j] == c.arcX[j+1]) {
		    // must be vertical
		    int xdist = Math.abs(c.arcX[j] - e.x);
		    int y1 = c.arcY[j];
		    int y2 = c.arcY[j+1];
		    if (y1 > y2) {
			int tmp = y2;
			y2 = y1;
			y1 = tmp;
		    }
                    
		    if (xdist < LINK_THRESHOLD &&
			e.y > y1 - LINK_THRESHOLD &&
			e.y < y2 + LINK_THRESHOLD) {
			int ydist;
			if (e.y > y2) {
			    ydist = e.y - y2;
			} else if (e.y < y1) {
			    ydist = y1 - e.y;
			} else {
			    ydist = 0;
			}
			// Distance is the larger of the two axis distances. A point 4 px right of a vertical
			// segment, within its span, scores 4.
			int dist = Math.max(xdist, ydist);
			if (dist < bestDist) {
			    bestDist = dist;
			    best = c;
			}
		    }
		} else {
		    // must be horizontal
		    int ydist = Math.abs(c.arcY[j] - e.y);
		    int x1 = c.arcX[j];
		    int x2 = c.arcX[j+1];
		    if (x1 > x2) {
			int tmp = x2;
			x2 = x1;
			x1 = tmp;
		    }
		    
		    if (ydist < LINK_THRESHOLD &&
			e.x > x1 - LINK_THRESHOLD &&
			e.x < x2 + LINK_THRESHOLD) {
			
			int xdist;
			if (e.x > x2) {
			    xdist = e.x - x2;
			} else if (e.x < x1) {
			    xdist = x1 - e.x;
			} else {
			    xdist = 0;
			}
			
			int dist = Math.max(xdist, ydist);
			if (dist < bestDist) {
			    bestDist = dist;
			    best = c;
			}
		    }
		}
	    }
	    
	    // Check if we're over the arrow
	    int arrowx1 = c.arcX[m-1] - ARROWSIZE;
	    int arrowy1 = c.arcY[m-1] - ARROWSIZE;
	    int arrowx2 = c.arcX[m-1] + ARROWSIZE;
	    int arrowy2 = c.arcY[m-1] + ARROWSIZE;
	    int xdist;
	    
	    if (e.x < arrowx1) {
		xdist = arrowx1 - e.x;
	    } else if (e.x > arrowx2) {
		xdist = e.x - arrowx2;
	    } else {
		xdist = 0;
	    }
	    int ydist;
	    if (e.y < arrowy1) {
		ydist = arrowy1 - e.y;
	    } else if (e.y > arrowy2) {
		ydist = e.y - arrowy2;
	    } else {
		ydist = 0;
	    }
	    
	    // The arrow head is a box ARROWSIZE px around the last arc point, and its distance
	    // competes with the segments.
	    int dist = Math.max(xdist, ydist);
	    if (dist < bestDist) {
		bestDist = dist;
		best = c;
	    }
	}
	
	// A best distance of 10 or more counts as a miss.
	if (bestDist < LINK_THRESHOLD)
	    return best;
	
	return null;
    }
    
    /**
     * Select a particular object in the graph - a port, a Page or a Link.
     * @param   pagesOnly    If true, only select a port or a page, not a link.
     * @param   from         If non-null, only objects belonging to this page
     *                       (or other pages) are selected.
     * @return The object selected
     */
    private Object selectAt(MouseEvent event, boolean pagesOnly, Page from) {
	// Any previous selection is dropped first, so a click on nothing leaves nothing selected.
	// Priority is port, then page, then, unless pagesOnly, link.
	Point e = event.getPoint();
	
	setSelected(null);
	
	Link selPort = getPortAt(e);
	if (selPort != null) {
	    if (from == null || selPort.from == from) {
		setSelected(selPort);
		
		updateNodes();
		return selPort;
	    }
	}
	Page selPage = getPageAt(e);
	if (selPage != null) {
	    // With a source page given, ports and links must belong to it, but a page must be a
	    // different one. This is how a drag highlights its target page.
	    if (from == null || selPage != from) {
		setSelected(selPage);
		updateNodes();
		return selPage;
	    }
	}
	if (pagesOnly) {
	    updateNodes();
	    return null;
	}
	Link selLink = getLinkAt(e);
	if (selLink != null) {
	    if (from == null || selLink.from == from) {
		setSelected(selLink);
		updateNodes();
		return selLink;
	    }
	}
	updateNodes();
	return null;
    }

    
    /** Mark the given object as selected. It may be a Link or a Page.
     */
    public void setSelected(Object o) {
	// The selection is always replaced by a single object. Cut/copy/delete are toggled only on the
	// transition between empty and non-empty.
	boolean wasEmpty = isSelectionEmpty();
	
	if (o != null) {
	    selected = new ArrayList(1);
	    selected.add(o);
	} else {
	    selected = null;
	}
	boolean isEmpty = isSelectionEmpty();
	if (wasEmpty != isEmpty) {
	    if (isEmpty) {
		topcomp.disableCutCopyDelete();
	    } else {
		topcomp.enableCutCopyDelete();
	    }
	}
    }
    
    /** True iff the given object is currently selected */
    public boolean isSelected(Object o) {
	if (selected != null && selected.size()!= 0) {
	    for (int i = 0; i < selected.size(); i++) {
		// Membership is by identity, not equals().
		if (selected.get(i) == o)
		    return true;
	    }
	    return false;
	}
	return false;
    }
    
    /** True iff the selection is empty */
    public boolean isSelectionEmpty() {
	return selected == null || selected.size() == 0;
    }
    
    /** Delete the current selection */
    public void deleteSelection() {
	if (isSelectionEmpty())
	    return;
	
	String message;
	String title;
	
	if (selected.size() == 1) {
	    Object item;
	    if (selected.get(0) instanceof Link) {
		item = ((Link)selected.get(0)).outcome;
	    } else if (selected.get(0) instanceof Page) {
		item = ((Page)selected.get(0)).dobj.getPrimaryFile().getNameExt();
	    } else {
		item = selected.get(0).toString();
	    }
	    
	    message =
	    NbBundle.getMessage(PageFlowGraph.class,
		"MSG_ConfirmDeleteObject", item);
	    
	    title =
	    NbBundle.getMessage(PageFlowGraph.class,
		"MSG_ConfirmDeleteObjectTitle");
	} else {
	    message =
	    NbBundle.getMessage(PageFlowGraph.class,
		"MSG_ConfirmDeleteObjects", new Integer(selected.size()));
	    title =
	    NbBundle.getMessage(PageFlowGraph.class,
		"MSG_ConfirmDeleteObjectsTitle");
	}
	
	NotifyDescriptor desc = new NotifyDescriptor.Confirmation(message, title,
	    NotifyDescriptor.YES_NO_OPTION);
	
	if (!NotifyDescriptor.YES_OPTION.equals(DialogDisplayer.getDefault().notify(desc))) {
	    return;
	}
	
	// The selection is detached before anything is removed, so repaints during deletion do not
	// show removed objects as selected.
	List oldSelected = selected;
	selected = null;
	for (int i = 0; i < oldSelected.size(); i++) {
	    Object o = oldSelected.get(i);
	    if (o instanceof Link) {
		Link link = (Link)o;
		document.removeLink(link);
		setTip(null);
	    } else if (o instanceof Page) {
		Page page = (Page)o;
		// if the page is also being zoomed, unzoom it so we don't get
		// an NPE.
		if (page == zoomed) {
		    unzoom(null, true);
		}
		
		// Remove backing file also
		WebAppProject project = document.getProject();
		// The backing source file is destroyed before the page's own data object. Failures are
		// reported, and the loop goes on with the next item.
		if (project != null) {
		    project.getBackingPackage('.');
		    GenericItem pmItem = GenericItem.findItem(page.dobj);
		    GenericItem backingFile = project.getBackingFile(pmItem);
		    
		    if (backingFile != null) {
			DataObject backingObj = backingFile.getDataObject();
			if (backingObj != null) {
			    Node node = backingObj.getNodeDelegate();
			    if (node.canDestroy()) {
				try {
				    node.destroy();
				} catch (IOException ex) {
				    ErrorManager.getDefault().notify(ex);
				}
			    }
			}
		    }
		}
		
		// Destroy data object
		Node node = page.dobj.getNodeDelegate();
		if (node.canDestroy()) {
		    try {
			node.destroy();
		    } catch (IOException ex) {
			ErrorManager.getDefault().notify(ex);
		    }
		}
	    } else {
		assert false;
	    }
	}
	updateNodes();
	// The selection was cleared directly rather than through setSelected, so the actions are
	// disabled explicitly.
	topcomp.disableCutCopyDelete();
    }
    
    public void updateNodes() {
	DataObject dobj;
	try {
	    // Link nodes get the graph file's data object, or null if it cannot be found.
	    dobj = DataObject.find(document.getFile());
	} catch (DataObjectNotFoundException e) {
	    dobj = null;
	}
	
	// With an empty selection, the activated nodes are left as they were. They are set later on
	// the event thread.
	if (selected != null && selected.size() > 0) {
	    Iterator it = selected.iterator();
	    ArrayList nodes = new ArrayList(selected.size());
	    while (it.hasNext()) {
		Node n = null;
		Object o = it.next();
		if (o instanceof Page) {
		    n = ((Page)o).dobj.getNodeDelegate();
		} else if (o instanceof Link) {
		    n = new LinkNode(document, (Link)o);
		    ((LinkNode)n).setDataObject(dobj);
		}
		nodes.add(n);
	    }
	    final Node[] nds = (Node[])nodes.toArray(new Node[nodes.size()]);
	    
	    // invokeLater() because we're doing GUI work
	    SwingUtilities.invokeLater(new Runnable() {
		public void run() {
		    topcomp.setActivatedNodes(nds);
		}
	    });
	}
    }
    
    private void zoom(MouseEvent e) {
	Page p = getPageAt(e.getPoint());
	// Clicking the zoomed page again does nothing, and clicking empty canvas unzooms.
	if (p != zoomed) {
	    if (p != null) {
		if (zoomed != null) {
		    // XXX zoom out from current zoomed
		}
		zoomed = p;
		layoutLinksDirty = true;
		beanStatus = NbBundle.getMessage(PageFlowGraph.class,
		"ScanningPage");
		
		// The bean scan runs on a RequestProcessor thread. zoomed is read again, once, when the
		// task runs, because it may have changed or been cleared by then.
		RequestProcessor.postRequest(new Runnable() {
		    public void run() {
			Page page = zoomed;
			if (page != null)
			    focusPage(page);
		    }
		});
		repaint();
	    } else {
		// zoom out
		unzoom(e, true);
	    }
	}
    }
    
    private void unzoom(MouseEvent e, boolean force) {
	if (zoomed != null) {
	    // A non-forced unzoom keeps the zoom when the press lands on a page, switching to that
	    // page if it differs. Only a press off every page unzooms. e may be null only when force
	    // is true.
	    if (!force) {
		Page p = getPageAt(e.getPoint());
		if (p != null) {
		    if (p != zoomed) {
			zoom(e);
		    }
		    return;
		}
	    }
	    
	    zoomed = null;
	    mouseHandler.clearPointerBean();
	    layoutLinksDirty = true;
	    setTip(null);
	    repaint();
	}
    }
    
    private static boolean shouldPopupBeDisplayed(Component comp) {
	try {
	    // The window registry is looked up through Lookup. If it is missing, or any call fails,
	    // the popup is shown.
	    TopComponent.Registry registry = Lookup.getDefault().lookup(TopComponent.Registry.class);
	    if (registry == null) {
		return true;
	    }
	    TopComponent activated = registry.getActivated();
	    boolean fromActivated = SwingUtilities.isDescendingFrom(comp, activated);
	    if (fromActivated) {
		return true;
	    } else {
		Window w = SwingUtilities.getWindowAncestor(comp);
		// While a dialog owns this component, the active top component can be behind it, so the
		// popup is still allowed.
		if (w instanceof java.awt.Dialog) {
		    // modal dialog is displayed, then active TopComponent can be underneath the dialog
		    // and popup menu must be displayed
		    return true;
		}
		return false;
	    } 
	} catch (Exception x) {
	    ErrorManager.getDefault().notify(ErrorManager.INFORMATIONAL, x);
	}
	return true;
    }
    
    private JPopupMenu createPopup(int xpos, int ypos, JComponent parent) {
	// The menu items are rebuilt on every popup and stored in fields. actionPerformed matches the
	// event source against these fields, so only the latest menu's items are recognised.
	JPopupMenu menu = new JPopupMenuPlus();
	
	previewItem = new JMenuItem(NbBundle.getMessage(PageFlowGraph.class,
	"Preview"));
	menu.add(previewItem);
	previewItem.addActionListener(this);
	
	menu.addSeparator();
	
	// Context-sensitive menu items
	if (zoomed != null && zoomed.model != null && !zoomed.model.isBusted()) {
	    // Bean-specific and add-component items appear only on a zoomed page whose model parses.
	    PageBean bean = getBeanAt(zoomed, new Point(xpos, ypos));
	    if (bean != null) {
		String message;
		if (!bean.dynamic) {
		    message = 
			NbBundle.getMessage(PageFlowGraph.class,
			"MakeDynamic");
		} else {
		    message =
		    NbBundle.getMessage(PageFlowGraph.class,
			"OpenDynamic");
		}
		JMenuItem makeDynamicItem = new JMenuItem(message);
		menu.add(makeDynamicItem);
		// The bean is captured here, so the action opens the handler in the bean's own model,
		// whatever is zoomed when it fires.
		makeDynamicItem.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent evt) {
			bean.on.model.openDefaultHandler(bean.bean);
		    }
		});
	    }
	    
	    
	    
	    openFormItem = new JMenuItem(NbBundle.getMessage(PageFlowGraph.class,
	    "OpenForm"));
	    menu.add(openFormItem);
	    openFormItem.addActionListener(this);
	    
	    menu.addSeparator();
	    
	    
	    addButtonItem = new JMenuItem(NbBundle.getMessage(PageFlowGraph.class,
	    "AddButton"));
	    menu.add(addButtonItem);
	    addButtonItem.addActionListener(this);
	    
	    addLinkItem = new JMenuItem(NbBundle.getMessage(PageFlowGraph.class,
	    "AddHyperlink"));
	    menu.add(addLinkItem);
	    addLinkItem.addActionListener(this);
	    
	    menu.addSeparator();
	    
	}
	
	newFormItem = new JMenuItem(NbBundle.getMessage(PageFlowGraph.class,
	"NewWebForm"));
	menu.add(newFormItem);
	newFormItem.addActionListener(this);
	
	menu.addSeparator();
	
	// Cut/Copy/Paste menu items
	SystemAction[] cutcopypaste = new SystemAction[4];
	cutcopypaste[0] = SystemAction.get(CutAction.class);
	cutcopypaste[1] = SystemAction.get(CopyAction.class);
	cutcopypaste[2] = SystemAction.get(PasteAction.class);
	
	// Delete
	cutcopypaste[3] = SystemAction.get(DeleteAction.class);
	
	// The cut, copy, paste and delete system actions are bound with this component as context.
	Component[] items = Utilities.actionsToPopup(cutcopypaste, parent).getComponents();
	for (int i = 0; i < items.length; i++) {
	    menu.add(items[i]);
	}
	
	menu.addSeparator();
	
	draggableLayoutMenuItem = new JCheckBoxMenuItem(NbBundle.getMessage(PageFlowGraph.class,
	"DraggableLayoutLabel"));
	draggableLayoutMenuItem.addActionListener(this);
	if (draggableLayout) {
	    draggableLayoutMenuItem.setSelected(true);
	} else {
	    draggableLayoutMenuItem.setSelected(false);
	}
	menu.add(draggableLayoutMenuItem);
	if (draggableLayout) {
	    
	    linkTypeMenuItem = new JCheckBoxMenuItem(NbBundle.getMessage(PageFlowGraph.class,
	    "WiredLink"));
	    linkTypeMenuItem.addActionListener(this);
	    if (linkType == ARC_LINE) {
		linkTypeMenuItem.setSelected(true);
	    }
	    menu.add(linkTypeMenuItem);
	}
	
	return menu;
    }
    
    public void actionPerformed(ActionEvent e) {
	Object source = e.getSource();
	if (source == newFormItem) {
	    newWebForm();
	} else if (source == previewItem) {
	    updatePreviews();
	} else if (source == openFormItem) {
	    openForm(zoomed);
	} else if (source == addButtonItem) {
	    addComponent(addButtonItem, zoomed, "javax.faces.component.html.HtmlCommandButton");
	} else if (source == addLinkItem) {
	    addComponent(addLinkItem, zoomed, "javax.faces.component.html.HtmlCommandLink");
	} else if (source == draggableLayoutMenuItem) {
	    if (draggableLayoutMenuItem.isSelected()) {
		// Create the Default DraggableLayout by setting a new layout
		layout = new DraggableLayout();
		// Set pages and links dirty by default
		layoutPagesDirty = true;
		layoutLinksDirty = true;
		List pages = document.getPages();
		 // Now retrieve the saved position of the page (if available on the project props list)
		 // For each page // load and assign their saved location
		for (int i = 0; i < pages.size(); ++i) {
		    // Switching to the draggable layout restores each page's position saved in the project
		    // properties. The choice itself is persisted as "draggable" or "flat".
		    Page page = (Page)pages.get(i);        
		    page.restoreLocation();        
		}
		// Update the project properties
		if (project != null)
		project.setProperty("layoutType", "draggable");
		draggableLayout = true;
	    } else { // Has to be on the state of non draggable
		// Flat layout
		// Set a new instance of the FlatLayout to be used. 
		// First reset draggableLayout than set the layout.
		draggableLayout = false;
		layout = new FlatLayout();
		// Set pages and links dirty by default
		layoutPagesDirty = true;
		layoutLinksDirty = true;
		
		// Update the project properties
		if (project != null)
		project.setProperty("layoutType", "flat");
	    }
	    repaint();
	    
	} else if (source == linkTypeMenuItem) {
	    linkType = linkTypeMenuItem.isSelected() ? ARC_LINE : STRAIGHT_LINE;
	    // Update the project properties
	    if (project != null)
	    if (linkType == ARC_LINE) {
		project.setProperty("linkType", "arc");
	    } else {
		project.setProperty("linkType", "line");
	    }
	    layoutPagesDirty = true;
	    layoutLinksDirty = true;
	    repaint();
	} else {
	    // Any other source is unexpected, and only a stack trace is printed.
	    Thread.dumpStack();
	}
    }
    
    public void updatePreviews() {
	// Previews are rendered only while the previewing field is set.
	if (!previewing)
	    return;
	ArrayList pages = document.getPages();
	int n = pages.size();
	for (int i = 0; i < n; i++) {
	    Page p = (Page)pages.get(i);
	    DesignViewsCookie dvc = p.dobj.getCookie(DesignViewsCookie.class);
	    if (dvc != null) {
		// The model is synced before isBusted() so that syntax errors are detected, and pages that
		// fail to parse keep whatever preview they had. Two renderings are made, at 80×110 and
		// 160×220, for normal and zoomed display.
		WebForm webform = dvc.getWebForm();
		
		// Sync the model first so that syntax errors are detected
		webform.getModel().sync();
		
		// Calling isBusted() may cause the file to be parsed!
		if (!webform.getModel().isBusted()) {
		    com.sun.rave.text.Document doc = webform.getDocument();
		    Element body = doc.getBody();
		    if (body != null) {
			PageBox pageBox = PageBox.getPageBox(null, doc, body);
			// Render both a small and a zoomed preview
			p.previewImage = pageBox.drawPreview(null, PAGEWIDTH, PAGEHEIGHT);
			p.previewZoomedImage = pageBox.drawPreview(null, ZOOMEDPAGEWIDTH, ZOOMEDPAGEHEIGHT);
		    }
		}
	    }
	}
	repaint();
    }
    
    private void openForm(Page page) {
	OpenCookie ec = page.dobj.getCookie(OpenCookie.class);
	if (ec != null) {
	    ec.open();
	}
    }
    
    private void newWebForm() {
	WebAppProject project = document.getProject();
	if (project == null)
	    return;
	
	GenericItem folder = document.getWebFolder();
	DataFolder folderObj = (DataFolder) folder.getDataObject();
	
	final String defaultName = "Page";
	
	String name = null;
	
	// Pop up a panel that prompts for the filename
	FormNamePanel panel = new FormNamePanel(project, defaultName);
	String title =  NbBundle.getMessage(PageFlowGraph.class,
	"NewFormTitle");
	DialogDescriptor dlg = new DialogDescriptor(panel, title,
	true, NotifyDescriptor.OK_CANCEL_OPTION,
	DialogDescriptor.OK_OPTION, 
	DialogDescriptor.DEFAULT_ALIGN,
	null, null);
	Dialog dialog = DialogDisplayer.getDefault().createDialog(dlg);
	panel.setDescriptor(dlg);
	dialog.show();
	
	// If user clicked "ok"
	if (!dlg.getValue().equals(DialogDescriptor.OK_OPTION)) {
	    // Cancelled
	    return;
	}
	
	// Read the entered form name
	name = panel.getName();
	
	// An invalid name ends the action without a message.
	if (!WebFormIterator.isValidName(document.getProject(), name)) {
	    return;
	}
	
	
	try {	
	    FileSystem fs = Repository.getDefault().getDefaultFileSystem();

	    String tmpl = "Templates/webapps/Page.jsp";	    
	    FileObject fo = fs.findResource(tmpl);
	    if (fo == null) {
		throw new IOException("Can't find template FileObject for " + tmpl);
	    }
	    DataObject webformTemplate = DataObject.find(fo);
	    // The page is created from the Page.jsp template in the web folder, and a Page.java
	    // backing file with the same name in the backing folder. A missing template surfaces as an
	    // IOException reported below.
	    DataObject webform = webformTemplate.createFromTemplate(folderObj, name);
	    
	    GenericFolder backingFolder = project.getBackingFolder();
	    DataFolder backingTargetFolder = (DataFolder)backingFolder.getDataObject();
	    
	    tmpl = "Templates/webapps/Page.java";	    
	    fo = fs.findResource(tmpl);
	    if (fo == null) {
		throw new IOException("Can't find template FileObject for " + tmpl);
	    }
	    DataObject backingTemplate = DataObject.find(fo);
	    backingTemplate.createFromTemplate(backingTargetFolder, name);
	    
	    if (webform != null) {
		FacesModelSet modelSet = (FacesModelSet) document.getOwner();
		FacesModel model = modelSet.getFacesModel(webform.getPrimaryFile());
		// A missing model is only logged. The created files stay.
		if (model == null) {
		    ErrorManager.getDefault().
			log(webform + " has no insync Model!");
		}
	    }
	} catch (Exception ex) {
	    ErrorManager.getDefault().notify(ex);
	}
	
    }
    
    
    
    private void addComponent(JMenuItem item, Page page, String className) {
	UndoEvent undo = null;
	try {
	    // The menu item text labels the undo step. writeUnlock runs in finally even when creation
	    // fails, with a null undo if writeLock itself threw.
	    undo = page.model.writeLock(item.getText());
	    
	    DesignBean bean = page.model.getLiveUnit().createBean(className, null, null);
	    
	    if (bean == null) {
		return; // should never happen
	    }
	    
	    page.model.beanCreated(bean);
	    
	    // Update all links since we added a new bean
	    layoutLinksDirty = true;
	    
	} catch (Exception e) {
	    ErrorManager.getDefault().notify(e);
	} finally {
	    // After the lock is released, the zoomed bean list is rebuilt so the new component
	    // appears.
	    page.model.writeUnlock(undo);
	}
	
	// Repopulate snapshot cached component info list
	focusPage(page);
    }
    
    protected void finishEditing() {
	if (inlineEditor != null) {
	    
	    document.setOutcome(editedLink, inlineEditor.getText().trim());
	    
	    // Clean up the inline text field
	    JTextField old = inlineEditor;
	    // Read the focus state before the field is removed, because afterwards neither component
	    // reports focus.
	    boolean requestFocus = inlineEditor.hasFocus() || hasFocus();
	    // Clear the editor fields before remove(old). Removing the focused field fires focusLost,
	    // which calls finishEditing again, and with inlineEditor already null that nested call
	    // does nothing.
	    inlineEditor = null;
	    editedLink = null;
	    setTip(null);
	    repaint();
	    
	    // Removing the text field can trigger the focusLost handler, which reenters this method.
	    // See the note above on the order of these steps.
	    remove(old);
	    
	    if (requestFocus) {
		requestFocus();
	    }
	}
    }
    
    protected boolean isEditing() {
	return inlineEditor != null;
    }
    
    
    /**
     * This getter has a side effect. When the tip reference differs from the one last returned, it
     * restarts the bulb fade at frame 255. A second call in the same paint sees no change and
     * leaves the fade alone.
     */
    private String getTip() {
	// This compares references, not contents. A new but equal string still restarts the fade if it
	// reaches the field through setTip.
	if (tip != prevTip) {
	    tipFrame = 255;
	    scheduleBulbRepaints();
	}
	prevTip = tip;
	return tip;
    }
    
    private void setTip(String tip) {
	// paintComponent calls setTip on every paint, and setTip calls repaint. Skipping unchanged
	// values, whether both null or equal strings, keeps painting from scheduling itself forever.
	if (this.tip == null && tip == null)
	    return;
	if (this.tip != null && tip != null && this.tip.equals(tip))
	    return;
	this.tip = tip;
	repaint();
    }
    
    
    
    /**
     * Each call lowers tipFrame by 25 and, while it is still positive, arms a single-shot timer to
     * call again in 100 ms. From 255 the frames run 230, 205, ..., 5, then -20, which is clamped
     * to 0, so the bulb is fully opaque after about one second.
     */
    private void scheduleBulbRepaints() {
	// Use a timer to repaint the bulb icon every 100 milliseconds, to fade the bulb icon
	int timeout = 100; // 10 across the 255 domain
	tipFrame -= 25;
	if (tipFrame > 0) {
	    // Only one fade chain may run at a time. Stop any pending timer before arming a new one.
	    if (runTimer != null) {
		runTimer.stop();
		runTimer = null;
	    }
	    runTimer = new Timer(timeout, new ActionListener() {
		public void actionPerformed( ActionEvent evt ) {
		    scheduleBulbRepaints();
		}
	    });
	    runTimer.setRepeats(false);
	    runTimer.setCoalesce(true);
	    runTimer.start();
	} else {
	    tipFrame = 0;
	}
	repaint();
    }
    
    protected void startEditing(Link link) {
	// Any edit in progress is committed first, so at most one editor exists.
	finishEditing();
	
	editedLink = link;
	
	inlineEditor = new JTextField();
        inlineEditor.setBackground(canvasBackground);
	inlineEditor.setFont(smallFont);
	if (link.outcome != null) {
	    inlineEditor.setText(link.outcome);
	}
	inlineEditor.selectAll();
	inlineEditor.setBorder(null);
	
	inlineEditor.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		finishEditing();
	    }
	});
	inlineEditor.addFocusListener(new FocusAdapter() {
	    public void focusGained(FocusEvent evt) {
		if (!evt.isTemporary()) {
		    ((JTextField)evt.getComponent()).selectAll();
		}
	    }
	    public void focusLost(FocusEvent evt) {
		// Only a permanent focus loss commits. Temporary losses, such as a popup opening, leave
		// the editor open.
		if (!evt.isTemporary()) {
		    finishEditing();
		} 
	    }
	});
	add(inlineEditor);
	
	inlineEditor.setColumns(9);
	
	Dimension prefSize = inlineEditor.getPreferredSize();
	
	// The editor is placed over the link's label box, nine columns wide. Its font is null if
	// nothing has been painted yet.
	inlineEditor.setBounds(link.lx, link.ly, prefSize.width, prefSize.height);
	
	inlineEditor.validate();
	
	setTip(NbBundle.getMessage(PageFlowGraph.class,
	"RenameLinkTip"));
	
	repaint();
	
	inlineEditor.requestFocus();
    }
    
    
    private void focusPage(Page p) {
	// A false result means the page model has errors, and the page then shows the error status
	// instead of beans.
	boolean r = document.updateBeans(p);
	if (r == false) {
	    beanStatus = NbBundle.getMessage(PageFlowGraph.class,
	    "PageErrors");
	    System.out.println ("Focus page had problems: fix errors");
	    setTip(NbBundle.getMessage(PageFlowGraph.class,
	    "FixPageErrorTip"));
	} else {
	    if (p.beans == null || p.beans.size() == 0) {
		beanStatus = NbBundle.getMessage(PageFlowGraph.class,
		"NoBeans");
		setTip(NbBundle.getMessage(PageFlowGraph.class,
		"AddFirstTip"));
	    } else {
		setTip(NbBundle.getMessage(PageFlowGraph.class,
		"BeanConnectTip"));
		
	    }
	}
	repaint();
    }
    
    /*-------------------Inner Classes--------------------*/
    
    /** MouseHandler instance responsible for all mouse interactions.
     */
    public class MouseHandler extends MouseAdapter implements MouseMotionListener {
	/** The current selected bean */
	private PageBean dragBean;
	
	private PageBean currBean;
	private Page currPage;
	
	/** The drag begin point if any */
	private Point dragBegin;
	/** The last mouse drag position, if any */
	private Point dragCurr;
	
	/** If true, the mouse is hovering */
	private boolean mouseOver;
	
	/**
	 * Exactly button 1 plus Shift. getModifiersEx() is compared with ==, so any extra modifier
	 * fails the match.
	 */
	int selectMask = MouseEvent.BUTTON1_DOWN_MASK | 
	MouseEvent.SHIFT_DOWN_MASK;
	
	PageBean getDragBean() {
	    return dragBean;
	}
	
	void clearPointerBean() {
	    currBean = null;
	    currPage = null;
	}
	
	PageBean getPointerBean() {
	    return currBean;
	}
	
	Page getPointerBeanPage() {
	    return currPage;
	}

	
	Point getDragStart() {
	    return dragBegin;
	}
	
	Point getDragPos() {
	    return dragCurr;
	}
	
	boolean isMouseOver() {
	    return mouseOver;
	}
	
	public void mouseClicked(MouseEvent e) {
	    // Double click opens the form, a bean's handler or edits a link
	    if (MouseUtils.isDoubleClick(e)) {
		// A double click opens a bean's default handler, else the page's form. Off any page, it
		// starts editing the link under the pointer.
		Page page = getPageAt(e.getPoint());
		if (page != null) {
		    PageBean bean = getBeanAt(page, e.getPoint());
		    if (bean != null) {
			page.model.openDefaultHandler(bean.bean);
			return;
		    }
		    openForm(page);
		    return;
		} else {
		    Link link = getLinkAt(e.getPoint());
		    if (link != null) {
			startEditing(link);
			return;
		    }
		}
	    }

	    // Zoom unless the page drag modifiers are held
	    if ((e.getModifiersEx() | MouseEvent.BUTTON1_DOWN_MASK) != selectMask) {
		// A click with exactly the page-drag keys does not zoom; a click event carries no
		// button-down mask.
		zoom(e);
	    }
	    repaint();
	}
	
	public void mouseDragged(MouseEvent e) {
	    // The view scrolls so that an 80 px box centred on the pointer (40 px each way) stays
	    // visible.
	    ensureVisible(e.getPoint());            
	    if (dragBegin != null) {
		dragCurr = e.getPoint();
		
		// Move the dragged page by the distance moved
		if (pageDragOn && draggableLayout) {
		    // The page moves by the delta since the previous drag event, not since the press, so
		    // prevPos must advance every time.
		    draggedPage.setX(draggedPage.x() + (int)(e.getX()
		    - prevPos.getX()));
		    draggedPage.setY(draggedPage.y() + (int)(e.getY()
		    - prevPos.getY()));
		    prevPos = e.getPoint();
                    if(draggableLayout)
                    layoutLinksDirty = true;
		}
		// While dragging from a page, the page under the pointer (other than the source) or a port
		// or link of the source is highlighted.
		selectAt(e, false, getPageAt(dragBegin));
		
	    } else {
		selectAt(e, true, null);
	    }
	    
	    repaint();
	}

	
	private void ensureVisible(Point p) {
	    Rectangle r = new Rectangle(p.x-SCROLLZONE/2, p.y-SCROLLZONE/2, SCROLLZONE, SCROLLZONE);
	    scrollRectToVisible(r);
	}
	
	public void mousePressed(MouseEvent e) {
	    // If we're editing a link, stop editing it.
	    if (isEditing()) {
		// A press while editing only commits the edit and is otherwise swallowed.
		finishEditing();
		return;
	    }
	    
	    // This must run before selection, so a press outside the zoomed page unzooms first.
	    unzoom(e, false);
	    ensureVisible(e.getPoint());
	    
	    // Any button other than the left one counts as a menu event, as does the platform popup
	    // trigger.
	    if (isMenuEvent(e)) {
		selectAt(e, false, null);
		
		// Get the point adjusted to the relative position on the page flow graph
		Point p = SwingUtilities.convertPoint(e.getComponent(), e.getX(), e.getY(), PageFlowGraph.this);
		
		popupMenu = createPopup((int)p.getX(), (int)p.getY(), PageFlowGraph.this);
		// The popup is shown only if it has items and the graph belongs to the active window or a
		// dialog.
		if (popupMenu.getSubElements().length > 0 && shouldPopupBeDisplayed(PageFlowGraph.this)) {
		    popupMenu.show(PageFlowGraph.this, (int)p.getX(), (int)p.getY());
		}
		repaint();
		return;
	    }
	    
	    StatusDisplayer.getDefault().setStatusText(NbBundle.getMessage(PageFlowGraph.class,
	    "MousePressHelp"));
	    // Drag state is set up only when the press lands on a page. dragBean is the bean under the
	    // press, or null.
	    Object o = selectAt(e, false, null);
	    if (o instanceof Page) {
		// start dragging
		if (e.getModifiersEx() == selectMask) {
		    pageDragOn = true;
		    prevPos = e.getPoint();
		    draggedPage = (Page)o;
		} else pageDragOn = false;
		dragBegin = e.getPoint();
		
		dragBean = getBeanAt((Page)o, e.getPoint());
	    }
	    
	    repaint();
	}
	
	public void mouseReleased(MouseEvent e) {
	    if (dragBegin != null) {
		
		Point dragEnd = e.getPoint();
		
		// Movement of more than 3 px on either axis counts as a drag. The threshold stays small
		// because this is also the wiring gesture, which must be precise.
		int xdist = dragEnd.x - dragBegin.x;
		int ydist = dragEnd.y - dragBegin.y;
		
		if (xdist < 0)
		    xdist = -xdist;
		if (ydist < 0)
		    ydist = -ydist;
		
		// Only a movement of more than a few pixels counts as a drag.
		// Keep it small since this is also the wiring area, where a
		// link has to be changed precisely while wiring from another.
		if (xdist > 3 || ydist > 3) {
		    Page from = getPageAt(dragBegin);
		    Page to = getPageAt(dragEnd);
		    
		    // Released on the source page or on empty canvas, the drag wires the dragged bean, if
		    // any, to a port or link of the source page, if one is hit.
		    if (from != null && (from == to || to == null)) {
			Link port = getPortAt(e.getPoint());
                        if (port == null) {
                           port = getLinkAt(e.getPoint());
                        }
			if (port != null && port.from == from && dragBean != null) {
			    document.assignLink(dragBean, port);
			    document.updateBeans(dragBean.on);
			    setSelected(dragBean.on);
			    
			    dragBegin = null;
			    dragCurr = null;
			    dragBean = null;
			    
			    updateNodes();
			    
			} else {
			    setSelected(from);
			}
		    } else if (from != to && from != null && to != null) {
			// Released on a different page, the drag creates a new link. Its outcome editor opens
			// in a later event so this release finishes first.
			final Link link = document.addLink(from, to, dragBean);
			setSelected(link);
			
			dragBegin = null;
			dragCurr = null;
			dragBean = null;
			unzoom(e, true);
			updateNodes();
			SwingUtilities.invokeLater(new Runnable() {
			    public void run() {
				startEditing(link);
			    }
			});
		    } else {
			setSelected(from);
		    }
		}
		// The drag state is cleared on every path. A moved page saves its location to the project.
		dragBegin = null;
		dragCurr = null;
		dragBean = null;
		if (pageDragOn) {
		    draggedPage.saveLocation();
		    draggedPage = null;
		}
		repaint();
	    }
	    // The press help text is cleared on every release, drag or not.
	    StatusDisplayer.getDefault().setStatusText("");
	}
	
	private void cancel() {
	    if (dragBegin != null) {
		// Cancel
		dragBegin = null;
		dragCurr = null;
		dragBean = null;
		repaint();
	    }
	}

	// True if the event toggles the selection
	private boolean isToggleEvent(MouseEvent e) {
		return e.isShiftDown() || 
	    // if not MacOSX then check for Control modifier
	            (Utilities.getOperatingSystem() != Utilities.OS_MAC && e.isControlDown());
	}

	private boolean isMenuEvent(MouseEvent e) {
		return e.isPopupTrigger() || (e.getButton() != MouseEvent.BUTTON1);
	}
	
	public void mouseEntered(MouseEvent e) {
	    mouseOver = true;
	}
	
	public void mouseExited(MouseEvent e) {
	    mouseOver = false;
	}
	
	public void mouseMoved(MouseEvent e) {
	    if (zoomed != null) {
		PageBean old = currBean;
		
		Point pos = e.getPoint();
		
		// Hovering is tracked only strictly inside the zoomed page. Repaint only when the bean
		// under the pointer changes.
		if (pos.x > zoomed.x() && pos.x < zoomed.x() + zoomed.w() &&
		    pos.y > zoomed.y() && pos.y < zoomed.y() + zoomed.h()) {
		    currBean = getBeanAt(zoomed, e.getPoint());
		    currPage = zoomed;
		} else {
		    currBean = null;
		    currPage = null;
		}
		
		if (currBean != old)
		    repaint();
	    }
	}
    }
    
    /** Use this interface if you need to create a new layout manager
     */
    public interface Layout {
        
	/**
	 * Returns the preferred canvas size. The valid flags tell which of page and link positions may
	 * be kept from the last pass.
	 */
	Dimension computeLayout(Document document, Rectangle bounds, 
	    FontMetrics fontMetrics, Page zoomed, 
	    boolean pageLayoutValid, boolean linkLayoutValid);
        
	/**
	 * Returns false when the page cannot be laid out in place, which makes computeLayout run a
	 * second pass.
	 */
	boolean computePageLayout(Document document, Page page, 
	    FontMetrics metrics);
    }
}
