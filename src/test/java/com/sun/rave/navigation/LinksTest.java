/*
 * Tests link editing in the navigation graph: dragging from a page or a component to make a
 * navigation case, renaming an outcome inline, refusing a blank outcome, deleting or cutting links
 * after confirmation, and editing a link's properties. Results are checked in the files written
 * back (navigation.xml, the JSP pages and the backing Java classes) as well as in the document's
 * links. Some tests rewrite navigation.xml on disk and call sync so the document reads the change.
 */
package com.sun.rave.navigation;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyEditor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openide.NotifyDescriptor;
import org.openide.actions.CutAction;
import org.openide.actions.DeleteAction;
import org.openide.explorer.propertysheet.PropertyEnv;
import org.openide.nodes.Node;

/** Creating, renaming, deleting and editing links */
class LinksTest {
    @TempDir
    Path tmp;

    /**
     * Counts non-overlapping occurrences. The limit -1 keeps trailing empty pieces, so a match at
     * the end still adds a piece: "abab" split on "b" gives 3 pieces, a count of 2. The part is
     * quoted because it holds regex characters such as '.'.
     */
    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    /**
     * Starts and ends 10 pixels below the top edge, at the horizontal middle of each page box.
     */
    private static void dragPage(Fixture f, Page from, Page to) throws Exception {
        f.drag(from.x() + from.w() / 2, from.y() + 10, to.x() + to.w() / 2, to.y() + 10);
    }

    @Test
    void dragFromPageToPageAddsTheFirstFreeCaseAndOpensTheEditor() throws Exception {
        Fixture f = new Fixture(tmp);
        // case1 is taken, so the new case gets case2, the first free name.
        dragPage(f, f.page("Page1.jsp"), f.page("admin/Login.jsp"));
        String nav = f.read("src/web/WEB-INF/navigation.xml");
        // The case goes into Page1's existing rule and not into a second rule.
        assertEquals(1, count(nav, "<from-view-id>Page1.jsp</from-view-id>"), "the page's rule is found");
        assertTrue(nav.contains("<to-view-id>admin/Login.jsp</to-view-id><from-outcome>case2</from-outcome>"));
        // The inline editor opens on the new link's outcome.
        assertNotNull(f.graph.inlineEditor);
        assertEquals("case2", f.graph.editedLink.outcome);

        // Commits the editor unchanged before the next drag.
        Fixture.edt(() -> f.graph.inlineEditor.postActionEvent());
        dragPage(f, f.page("Page2.jsp"), f.page("Broken.jsp"));
        nav = f.read("src/web/WEB-INF/navigation.xml");
        // Page2 has no rule yet, so one is made, and its first case is case1: free names are
        // counted per rule.
        assertTrue(nav.contains("<from-view-id>Page2.jsp</from-view-id><navigation-case>"
            + "<to-view-id>Broken.jsp</to-view-id><from-outcome>case1</from-outcome>"), "a new rule");

        Fixture.edt(new Fixture.ThrowingRunnable() {
            public void run() {
                f.graph.inlineEditor.postActionEvent();
            }
        });
        // Puts a rule with no from-view-id first and gives Page1's rule a leading slash. The
        // lookup must then skip the global rule and match /Page1.jsp to Page1.jsp.
        Files.writeString(f.dir.toPath().resolve("src/web/WEB-INF/navigation.xml"), nav
            .replace("<faces-config>", "<faces-config><navigation-rule><navigation-case><from-outcome>home</from-outcome>"
                + "<to-view-id>Page2.jsp</to-view-id></navigation-case></navigation-rule>")
            .replace("<from-view-id>Page1.jsp", "<from-view-id>/Page1.jsp"));
        // Rereads the changed file into the document.
        f.document.sync();
        dragPage(f, f.page("Page1.jsp"), f.page("Page2.jsp"));
        nav = f.read("src/web/WEB-INF/navigation.xml");
        // There is still one rule for Page1; case1 and case2 are taken there, so the new case is
        // case3.
        assertEquals(1, count(nav, "Page1.jsp</from-view-id>"), "the page's rule, with a leading slash, is found past a global rule");
        assertTrue(nav.contains("<to-view-id>Page2.jsp</to-view-id><from-outcome>case3</from-outcome>"));
    }

    @Test
    void dragFromAComponentAlsoSetsItsAction() throws Exception {
        Fixture f = new Fixture(tmp);
        Page p = f.zoom("Page1.jsp");
        PageBean b = f.bean(p, "hyperlink1");
        Page to = f.page("Broken.jsp");
        // Drops 10 pixels inside the corner of Broken.jsp. The new case is written into
        // navigation.xml and also set as hyperlink1's action.
        f.drag(p.x() + b.lx + 2, p.y() + b.ly + 2, to.x() + 10, to.y() + 10);
        assertTrue(f.read("src/web/Page1.jsp").contains("action=\"case2\" id=\"hyperlink1\""));
        assertTrue(f.read("src/web/WEB-INF/navigation.xml").contains("<to-view-id>Broken.jsp</to-view-id><from-outcome>case2</from-outcome>"));
    }

    /**
     * A double click on the link's label at lx,ly opens the inline editor on it. The text is then
     * set and committed on the event thread, and the graph is repainted.
     */
    private static void rename(Fixture f, String outcome, String newOutcome) throws Exception {
        Link link = f.link(outcome);
        f.mouse(MouseEvent.MOUSE_CLICKED, link.lx + 2, link.ly + 2, MouseEvent.BUTTON1, 2);
        assertSame(link, f.graph.editedLink);
        Fixture.edt(() -> {
            f.graph.inlineEditor.setText(newOutcome);
            f.graph.inlineEditor.postActionEvent();
        });
        f.paint();
    }

    @Test
    void renameALinkAndTheComponentsThatReturnItsOutcome() throws Exception {
        Fixture f = new Fixture(tmp);
        // Renaming case1 rewrites the outcome and also the literal action of button1 that returned
        // it.
        rename(f, "case1", "go");
        assertTrue(f.read("src/web/WEB-INF/navigation.xml").contains("<from-outcome>go</from-outcome>"));
        assertTrue(f.read("src/web/Page1.jsp").contains("action=\"go\" id=\"button1\""));
        // login comes from button2's handler, so the literal returned in Page1.java changes while
        // the JSP binding stays.
        rename(f, "login", "signin");
        assertTrue(f.read("src/java/webapp/Page1.java").contains("return \"signin\";"));
        assertTrue(f.read("src/web/Page1.jsp").contains("action=\"#{Page1.button2_action}\""));
        assertNotNull(f.link("signin"));
    }

    @Test
    void anEmptyOutcomeIsRefused() throws Exception {
        Fixture f = new Fixture(tmp);
        String nav = f.read("src/web/WEB-INF/navigation.xml");
        // A blank outcome of two spaces is refused, and navigation.xml, the link and the page's
        // action all stay as they were.
        rename(f, "case1", "  ");
        assertEquals(nav, f.read("src/web/WEB-INF/navigation.xml"));
        assertNotNull(f.link("case1"));
        assertTrue(f.read("src/web/Page1.jsp").contains("action=\"case1\""));
    }

    @Test
    void deleteALinkAfterConfirmation() throws Exception {
        Fixture f = new Fixture(tmp);
        // Answering no keeps the link, and the question names its outcome.
        f.delete(f.link("case1"), DeleteAction.class, NotifyDescriptor.NO_OPTION);
        assertNotNull(f.link("case1"), "answered no");
        assertTrue(TestDialogDisplayer.asked.getMessage().toString().contains("case1"));

        f.delete(f.link("case1"), DeleteAction.class, NotifyDescriptor.YES_OPTION);
        assertNull(f.link("case1"));
        // Answering yes removes the case from navigation.xml.
        assertFalse(f.read("src/web/WEB-INF/navigation.xml").contains("case1"));
        // button1's literal action is removed, while button2's binding, which returns another
        // outcome, is left untouched.
        assertTrue(f.read("src/web/Page1.jsp").contains("<h:commandButton id=\"button1\" value=\"Next\"/>"),
            "the action returning the outcome is cleared");
        assertTrue(f.read("src/web/Page1.jsp").contains("action=\"#{Page1.button2_action}\""));
    }

    @Test
    void cutDeletesTooAndTheLastCaseTakesItsRule() throws Exception {
        Fixture f = new Fixture(tmp);
        // Cutting success leaves admin/Login's rule, which still holds lost; cutting lost, its
        // last case, removes the rule too.
        f.delete(f.link("success"), CutAction.class, NotifyDescriptor.YES_OPTION);
        assertTrue(f.read("src/web/WEB-INF/navigation.xml").contains("<from-view-id>admin/Login.jsp</from-view-id>"));
        f.delete(f.link("lost"), CutAction.class, NotifyDescriptor.YES_OPTION);
        assertFalse(f.read("src/web/WEB-INF/navigation.xml").contains("admin/Login.jsp</from-view-id>"));
        // Five sample links, less the two that were cut.
        assertEquals(3, f.document.getLinks().size());
    }

    @Test
    void editALinkInThePropertiesWindow() throws Exception {
        Fixture f = new Fixture(tmp);
        // setSelected followed by updateNodes hands the link's node to the view as its activated
        // node.
        Fixture.edt(() -> {
            f.graph.setSelected(f.link("case1"));
            f.graph.updateNodes();
        });
        Node.Property[] props = null;
        // The link properties are taken from the set named general.
        for (Node.PropertySet set : f.view.getActivatedNodes()[0].getPropertySets()) {
            if (set.getName().equals("general")) {
                props = set.getProperties();
            }
        }
        // This is the expected order; props[2] is the target view.
        assertEquals(Arrays.asList("fromOutcome", "fromView", "toView"),
            Arrays.asList(props[0].getName(), props[1].getName(), props[2].getName()));
        assertEquals("Page2.jsp", props[2].getValue());

        PropertyEditor editor = props[2].getPropertyEditor();
        ((PageSelector)editor).attachEnv(PropertyEnv.create(props[2], null, null));
        String[] tags = editor.getTags();
        Arrays.sort(tags);
        assertArrayEquals(new String[] { "Broken.jsp", "Page1.jsp", "Page2.jsp", "admin/Login.jsp" }, tags);

        Node.Property toView = props[2];
        // Runs the setter on the event thread; the link's target in the graph changes at once.
        Fixture.edt(() -> toView.setValue("Broken.jsp"));
        f.paint();
        assertSame(f.page("Broken.jsp"), f.link("case1").to, "the graph follows at once");
        // The file is checked only after the view is hidden, which is when the test expects it to
        // have been written.
        Fixture.edt(() -> f.view.componentHidden());
        assertTrue(f.read("src/web/WEB-INF/navigation.xml").contains("<to-view-id>Broken.jsp</to-view-id>"));
    }
}
