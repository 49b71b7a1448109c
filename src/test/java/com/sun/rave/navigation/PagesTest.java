/*
 * Tests page-level work in the graph: the New Web Form dialog, deleting a page with its backing
 * class, the draggable layout and link style kept in project properties, following pages added,
 * removed or renamed on disk, and page previews. Dialog answers come from TestDialogDisplayer,
 * whose static fields give the typed name and the pressed button; they are set before a menu item
 * is chosen. The test that changes the static link type puts it back at its end.
 */
package com.sun.rave.navigation;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openide.DialogDescriptor;
import org.openide.NotifyDescriptor;
import org.openide.actions.DeleteAction;
import org.openide.loaders.DataObject;

/** New web forms, page deletion, layouts, project changes and previews */
class PagesTest {
    @TempDir
    Path tmp;

    /**
     * Sets the typed name and the button first, because the dialog reads them when the NewWebForm
     * item is chosen at the empty corner 790,590. An extra event-thread pass lets posted work
     * finish before painting.
     */
    private static void newWebForm(Fixture f, String name, Object button) throws Exception {
        TestDialogDisplayer.typed = name;
        TestDialogDisplayer.pressed = button;
        f.choose(f.popupItem(790, 590, "NewWebForm"));
        Fixture.edt(() -> { });
        f.paint();
    }

    @Test
    void aValidNameMakesThePageAndItsClassAndTheGraphShowsIt() throws Exception {
        Fixture f = new Fixture(tmp);
        newWebForm(f, "Page3", DialogDescriptor.OK_OPTION);
        // The new JSP gets a form with id form1, and the class Page3 has an empty body in package
        // webapp.
        assertTrue(f.read("src/web/Page3.jsp").contains("<h:form id=\"form1\">"));
        assertTrue(f.read("src/java/webapp/Page3.java").matches("package webapp;\\s+public class Page3 \\{\\s*\\}\\s*"));
        assertNotNull(f.page("Page3.jsp"));
    }

    @Test
    void anInvalidNameOrCancelMakesNothing() throws Exception {
        Fixture f = new Fixture(tmp);
        // 3rd starts with a digit and is refused, and Cancel stops Page4, so src/web keeps only
        // the sample's entries.
        newWebForm(f, "3rd", DialogDescriptor.OK_OPTION);
        newWebForm(f, "Page4", DialogDescriptor.CANCEL_OPTION);
        String[] files = new File(f.dir, "src/web").list();
        Arrays.sort(files);
        assertArrayEquals(new String[] { "Broken.jsp", "Footer.jspf", "Page1.jsp", "Page2.jsp", "WEB-INF", "admin" }, files);
        assertFalse(new File(f.dir, "src/java/webapp/Page4.java").exists());
    }

    @Test
    void deleteAPageAndItsBackingClass() throws Exception {
        Fixture f = new Fixture(tmp);
        // Deleting Page2 removes its JSP and its Java class, and case1, which pointed to it, now
        // ends at the error page.
        f.delete(f.page("Page2.jsp"), DeleteAction.class, NotifyDescriptor.YES_OPTION);
        assertFalse(new File(f.dir, "src/web/Page2.jsp").exists());
        assertFalse(new File(f.dir, "src/java/webapp/Page2.java").exists());
        assertNull(f.page("Page2.jsp"));
        assertSame(f.document.ERROR_PAGE, f.link("case1").to);
    }

    /**
     * Reads project.properties from disk, where the layout choices and page places are saved.
     */
    private static Properties projectProperties(Fixture f) throws Exception {
        Properties p = new Properties();
        p.load(new StringReader(f.read("project.properties")));
        return p;
    }

    @Test
    void layoutChoicesAreKeptAndAMovedPageStaysWhereItWasLeft() throws Exception {
        // linkType is static and shared by every graph, so its value is kept here and restored at
        // the end.
        int linkType = PageFlowGraph.linkType;
        Fixture f = new Fixture(tmp);
        // Toggles on the draggable layout and the wired link style; both are saved as project
        // properties.
        f.choose(f.popupItem(790, 590, "DraggableLayoutLabel"));
        f.choose(f.popupItem(790, 590, "WiredLink"));
        assertEquals("draggable", projectProperties(f).getProperty("layoutType"));
        assertEquals("arc", projectProperties(f).getProperty("linkType"));
        // A wired link is drawn as an arc with five points.
        assertEquals(5, f.link("case1").arcX.length, "a wired link bends");

        Page p = f.page("Page2.jsp");
        int x = p.x();
        int y = p.y();
        // The move is made with Shift held on press, drag and release, from x+10,y+10 to
        // x+60,y+210, a shift of 50 across and 200 down.
        f.mouse(MouseEvent.MOUSE_PRESSED, x + 10, y + 10, MouseEvent.BUTTON1, 1, InputEvent.SHIFT_DOWN_MASK);
        f.mouse(MouseEvent.MOUSE_DRAGGED, x + 60, y + 210, MouseEvent.BUTTON1, 0, InputEvent.SHIFT_DOWN_MASK);
        f.mouse(MouseEvent.MOUSE_RELEASED, x + 60, y + 210, MouseEvent.BUTTON1, 1, InputEvent.SHIFT_DOWN_MASK);
        assertEquals(x + 50, p.x());
        // The new y is saved under pageY.Page2.jsp, the key that Page.saveLocation builds.
        assertEquals(Integer.toString(y + 200), projectProperties(f).getProperty("pageY.Page2.jsp"));

        // A second toggle goes back to the flat layout, and a third restores the saved places.
        f.choose(f.popupItem(790, 590, "DraggableLayoutLabel"));
        assertEquals("flat", projectProperties(f).getProperty("layoutType"));
        f.choose(f.popupItem(790, 590, "DraggableLayoutLabel"));
        assertEquals(x + 50, p.x(), "the saved place is restored");
        assertEquals(y + 200, p.y());

        // Sets another link type, then builds a second graph; its constructor reads draggable and
        // arc back from the project properties.
        PageFlowGraph.linkType = PageFlowGraph.STRAIGHT_LINE;
        PageFlowGraph again = new PageFlowGraph(f.view, f.document);
        Field draggable = PageFlowGraph.class.getDeclaredField("draggableLayout");
        draggable.setAccessible(true);
        assertTrue((Boolean)draggable.get(again), "read back when the editor opens");
        assertEquals(PageFlowGraph.ARC_LINE, PageFlowGraph.linkType);
        PageFlowGraph.linkType = linkType;
    }

    /**
     * Refreshing src/web makes the file system report changes. Two event-thread passes let those
     * events, and the work they post, run before painting.
     */
    private static void refresh(Fixture f) throws Exception {
        f.file("src/web").refresh();
        Fixture.edt(() -> { });
        Fixture.edt(() -> { });
        f.paint();
    }

    @Test
    void theGraphFollowsPagesAddedDeletedAndRenamed() throws Exception {
        Fixture f = new Fixture(tmp);
        // A copy of Page2 shows up as a new page after the refresh, and goes away once it is
        // deleted.
        Files.copy(f.dir.toPath().resolve("src/web/Page2.jsp"), f.dir.toPath().resolve("src/web/Extra.jsp"));
        refresh(f);
        assertNotNull(f.page("Extra.jsp"));
        Files.delete(f.dir.toPath().resolve("src/web/Extra.jsp"));
        refresh(f);
        assertNull(f.page("Extra.jsp"));

        DataObject page2 = DataObject.find(f.file("src/web/Page2.jsp"));
        // Renaming through the data object also rewrites navigation.xml, and the renamed page
        // keeps its links.
        Fixture.edt(() -> page2.rename("Second"));
        refresh(f);
        String nav = f.read("src/web/WEB-INF/navigation.xml");
        assertFalse(nav.contains("Page2.jsp"));
        assertTrue(nav.contains("<to-view-id>Second.jsp</to-view-id>"));
        assertSame(f.page("Second.jsp"), f.link("case1").to, "the page keeps its links");
    }

    @Test
    void previewDrawsEachPageSmallAndZoomed() throws Exception {
        Fixture f = new Fixture(tmp);
        f.choose(f.popupItem(790, 590, "Preview"));
        // Preview builds a small image of 80 by 110 and a zoomed one twice that size, 160 by 220.
        BufferedImage small = (BufferedImage)f.page("Page1.jsp").previewImage;
        BufferedImage zoomed = (BufferedImage)f.page("Page1.jsp").previewZoomedImage;
        assertEquals(80, small.getWidth());
        assertEquals(110, small.getHeight());
        assertEquals(160, zoomed.getWidth());
        assertEquals(220, zoomed.getHeight());
        // Broken.jsp has errors and gets no preview.
        assertNull(f.page("Broken.jsp").previewImage, "a page with errors has none");
    }
}
