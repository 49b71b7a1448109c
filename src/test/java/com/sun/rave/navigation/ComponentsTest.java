/*
 * Tests zooming into a page of the sample graph: listing its command components with their
 * actions, error marks and included fragments, and showing status messages for empty and broken
 * pages. They also drag a component onto a link, make an action dynamic, open forms and add
 * components. Each test builds a fresh Fixture on a copied sample project in a temporary folder
 * and drives the graph with made-up mouse events and popup menu items. A static registry listener
 * records the name of the last activated window, so a test can check which editor an action
 * opened.
 */
package com.sun.rave.navigation;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;

/** Zooming a page and working with its components */
class ComponentsTest {
    /** The name of the window last activated, read when the registry tells of it: it holds the
     * window weakly, and a headless run shows it in no frame that would keep it */
    private static String activated;

    static {
        // Registered once, when the class loads. Only activation events update the name; other
        // registry events leave it as it is.
        TopComponent.getRegistry().addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                if (TopComponent.Registry.PROP_ACTIVATED.equals(e.getPropertyName())) {
                    TopComponent active = TopComponent.getRegistry().getActivated();
                    activated = active == null ? null : active.getName();
                }
            }
        });
    }

    @TempDir
    Path tmp;

    @Test
    void zoomListsComponentsWithTheirLinksMarksAndFragments() throws Exception {
        Fixture f = new Fixture(tmp);
        Page p = f.zoom("Page1.jsp");
        // Page1 has four command components, counting the one that comes from the included
        // fragment.
        assertEquals(4, p.beans.size());
        PageBean handler = f.bean(p, "button2");
        // button2's action is a method binding, so it is dynamic, and its outcome is read from the
        // value the handler returns.
        assertTrue(handler.dynamic);
        assertEquals("login", handler.action, "the handler's constant outcome");
        assertTrue(f.bean(p, "hyperlink1").error, "no link has its outcome");
        assertNotNull(f.bean(p, "helpLink"), "from the included fragment");
        // One link line per component whose outcome has a case; hyperlink1, marked as an error,
        // gets none.
        assertEquals(3, p.beanLinks.size());
        // A press at 790,590, near the far corner of the 800 by 600 area the fixture lays out,
        // lands on no page.
        f.mouse(MouseEvent.MOUSE_PRESSED, 790, 590, MouseEvent.BUTTON1, 1);
        assertNull(f.graphField("zoomed"), "a click off the page unzooms");
    }

    @Test
    void zoomTellsOfAPageWithoutComponentsAndOfAPageWithErrors() throws Exception {
        Fixture f = new Fixture(tmp);
        f.zoom("Page2.jsp");
        // Page2 has no command components, so the status shows the NoBeans message in place of a
        // list.
        assertEquals(NbBundle.getMessage(PageFlowGraph.class, "NoBeans"), f.graphField("beanStatus"));
        // Zooming a second page replaces the zoom; the errors in Broken.jsp give the PageErrors
        // message.
        f.zoom("Broken.jsp");
        assertEquals(NbBundle.getMessage(PageFlowGraph.class, "PageErrors"), f.graphField("beanStatus"));
    }

    @Test
    void dragAComponentOntoALinkOfItsPage() throws Exception {
        Fixture f = new Fixture(tmp);
        Page p = f.zoom("Page1.jsp");
        PageBean b = f.bean(p, "hyperlink1");
        Link login = f.link("login");
        // p.y()+150 is inside the zoomed page but on no component, so this drop must write no
        // action.
        f.drag(p.x() + 5, p.y() + 150, login.fx, login.fy);
        assertFalse(f.read("src/web/Page1.jsp").contains("action=\"login\""), "a drag from no component assigns none");
        // lx and ly are the component's offset inside the page; adding 2 lands just inside its
        // box.
        f.drag(p.x() + b.lx + 2, p.y() + b.ly + 2, login.fx, login.fy);
        assertTrue(f.read("src/web/Page1.jsp").contains("action=\"login\" id=\"hyperlink1\""));
        // The bean list is refreshed after the drop, so the new action shows in the model as well
        // as in the file.
        assertEquals("login", f.bean(p, "hyperlink1").action);
    }

    @Test
    void makeALiteralActionDynamicThenOpenIt() throws Exception {
        Fixture f = new Fixture(tmp);
        Page p = f.zoom("Page1.jsp");
        PageBean b = f.bean(p, "button1");
        // MakeDynamic turns the literal outcome case1 into a handler method that returns it, and
        // binds the action to that method.
        f.choose(f.popupItem(p.x() + b.lx + 2, p.y() + b.ly + 2, "MakeDynamic"));
        assertTrue(f.read("src/web/Page1.jsp").contains("action=\"#{Page1.button1_action}\""));
        assertTrue(f.read("src/java/webapp/Page1.java").matches(
            "(?s).*public String button1_action\\(\\) \\{\\s*return \"case1\";.*"));
        // The Java editor of the backing class opens and takes activation.
        assertEquals("Page1.java", activated);
        // Unzooms and zooms again, so the list is built anew from the changed page and case1 now
        // comes from the handler.
        f.mouse(MouseEvent.MOUSE_PRESSED, 790, 590, MouseEvent.BUTTON1, 1);
        f.zoom("Page1.jsp");
        assertEquals("case1", f.bean(p, "button1").action);
        // Activating the graph changes the recorded name, so the next check proves that
        // OpenDynamic itself activated Page1.java.
        Fixture.edt(() -> f.view.requestActive());
        f.choose(f.popupItem(p.x() + b.lx + 2, p.y() + b.ly + 2, "OpenDynamic"));
        assertEquals("Page1.java", activated);
    }

    @Test
    void openAFormByItsPopupOrADoubleClick() throws Exception {
        Fixture f = new Fixture(tmp);
        Page p = f.zoom("Page1.jsp");
        // OpenForm on the zoomed page opens and activates the page's JSP editor.
        f.choose(f.popupItem(p.x() + 5, p.y() + 150, "OpenForm"));
        assertEquals("Page1.jsp", activated);
        f.mouse(MouseEvent.MOUSE_PRESSED, 790, 590, MouseEvent.BUTTON1, 1);
        // After the unzoom Page2 is a plain page box, and a click with count 2 just inside its
        // corner opens its form.
        p = f.page("Page2.jsp");
        f.mouse(MouseEvent.MOUSE_CLICKED, p.x() + 5, p.y() + 5, MouseEvent.BUTTON1, 2);
        assertNull(f.graphField("zoomed"), "a double click opens instead of zooming");
        assertEquals("Page2.jsp", activated);
    }

    @Test
    void addAButtonAndAHyperlink() throws Exception {
        Fixture f = new Fixture(tmp);
        Page p = f.zoom("Page2.jsp");
        // Both items come from the same point in the zoomed Page2. Each adds a component with the
        // first free id, button1 and then hyperlink1.
        f.choose(f.popupItem(p.x() + 5, p.y() + 150, "AddButton"));
        f.choose(f.popupItem(p.x() + 5, p.y() + 150, "AddHyperlink"));
        String page = f.read("src/web/Page2.jsp");
        assertTrue(page.contains("<h:commandButton id=\"button1\"/>"));
        assertTrue(page.contains("<h:commandLink id=\"hyperlink1\"/>"));
        // The page's bean list grows without a new zoom.
        assertEquals(2, p.beans.size());
    }
}
