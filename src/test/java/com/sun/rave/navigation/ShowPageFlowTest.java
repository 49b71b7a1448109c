/*
 * Tests opening the navigation editor: the module start making the navigation document model,
 * building and laying out the graph, and reading every page and navigation case. They also cover
 * the error page for unknown ends, rules that are not well formed, edit actions that follow the
 * selection, and changes made to navigation.xml outside the editor. Each test starts from a fresh
 * copy of the sample project made by Fixture.
 */
package com.sun.rave.navigation;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.rave.insync.models.FacesModelSet;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openide.NotifyDescriptor;
import org.openide.actions.CutAction;
import org.openide.actions.DeleteAction;
import org.openide.util.NbBundle;
import org.openide.util.actions.CallbackSystemAction;
import org.openide.util.actions.SystemAction;

/** Module start, opening the editor, the page flow, edit actions and outside edits */
class ShowPageFlowTest {
    @TempDir
    Path tmp;

    @Test
    void moduleStartMakesTheNavigationDocumentOnly() throws Exception {
        Fixture f = new Fixture(tmp);
        // The project's model set gives the navigation Document as its config model for the
        // Document class.
        FacesModelSet set = FacesModelSet.getInstance(f.project);
        Document doc = (Document)set.getConfigModel(Document.class);
        assertEquals("navigation.xml", doc.getFile().getNameExt());
        // The factory makes a document for navigation.xml but gives null for web.xml.
        assertNull(new Document.Factory().newInstance(set, f.file("src/web/WEB-INF/web.xml")));
    }

    @Test
    void openingTheEditorBuildsTheGraphOnTheProjectDocument() throws Exception {
        Fixture f = new Fixture(tmp);
        assertNotNull(f.graph);
        // A preferred width above 400 shows that the fixture's paint laid the graph out.
        assertTrue(f.graph.getPreferredSize().width > 400, "laid out when painted");
    }

    @Test
    void navigationRulesThatAreNotWellFormedOpenAnEmptyEditor() throws Exception {
        // Written before the fixture copies the sample, and the copy skips files that already
        // exist, so this broken navigation.xml is the one opened.
        Path nav = Files.createDirectories(tmp.resolve("src/web/WEB-INF")).resolve("navigation.xml");
        Files.writeString(nav, "<faces-config><navigation-rule>");
        final Fixture f = new Fixture(tmp);
        // Rules that cannot be parsed give no graph.
        assertNull(f.graph);
        // Hiding and showing the view again must still work with no graph.
        Fixture.edt(new Fixture.ThrowingRunnable() {
            public void run() {
                f.view.componentHidden();
                f.view.componentShowing();
            }
        });
    }

    @Test
    void everyPageAndCaseIsShownAndAnUnknownPageIsTheErrorPage() throws Exception {
        Fixture f = new Fixture(tmp);
        // Web pages are listed by their path relative to the web folder, such as admin/Login.jsp.
        String[] pages = f.document.getWebPages();
        Arrays.sort(pages);
        assertArrayEquals(new String[] { "Broken.jsp", "Page1.jsp", "Page2.jsp", "admin/Login.jsp" }, pages);
        assertEquals(5, f.document.getLinks().size());
        // success's to-view-id has a leading slash and still resolves to Page1.
        assertSame(f.page("Page1.jsp"), f.link("success").to, "a view id with a leading slash");
        // lost ends at a page that is not in the project, so it goes to the error page and the
        // graph's tip asks to fix it.
        assertSame(f.document.ERROR_PAGE, f.link("lost").to);
        assertEquals(NbBundle.getMessage(PageFlowGraph.class, "FixLinkErrorTip"), f.graphField("tip"));
        // flat layout: pages in one row
        assertEquals(f.page("Page1.jsp").y(), f.page("Page2.jsp").y());
    }

    @Test
    void casesWithUnknownEndsAreSkippedOrGoToTheErrorPage() throws Exception {
        Fixture f = new Fixture(tmp);
        Path nav = f.dir.toPath().resolve("src/web/WEB-INF/navigation.xml");
        // Adds a rule from Gone.jsp, an unknown page, with one case to Page2 and one to Lost.jsp,
        // which is also unknown.
        Files.writeString(nav, Files.readString(nav).replace("</faces-config>",
            "<navigation-rule><from-view-id>Gone.jsp</from-view-id>"
            + "<navigation-case><from-outcome>back</from-outcome><to-view-id>Page2.jsp</to-view-id></navigation-case>"
            + "<navigation-case><from-outcome>nowhere</from-outcome><to-view-id>Lost.jsp</to-view-id></navigation-case>"
            + "</navigation-rule></faces-config>"));
        f.document.sync();
        // The case with one known end is kept and starts at the error page.
        assertSame(f.document.ERROR_PAGE, f.link("back").from);
        assertNull(f.link("nowhere"), "both ends unknown");
        // Five sample links plus back.
        assertEquals(6, f.document.getLinks().size());
        f.delete(f.link("back"), DeleteAction.class, NotifyDescriptor.YES_OPTION);
        assertNull(f.link("back"));
        // A null performer afterwards shows the deletion finished and left nothing selected.
        assertNull(SystemAction.get(DeleteAction.class).getActionPerformer(), "the deletion ran to its end");
    }

    @Test
    void editActionsFollowTheSelection() throws Exception {
        Fixture f = new Fixture(tmp);
        CallbackSystemAction delete = SystemAction.get(DeleteAction.class);
        CallbackSystemAction cut = SystemAction.get(CutAction.class);
        // Selecting a link gives the view a LinkNode and enables Delete and Cut; clearing the
        // selection disables both.
        Fixture.edt(() -> {
            f.graph.setSelected(f.link("case1"));
            f.graph.updateNodes();
        });
        assertTrue(f.view.getActivatedNodes()[0] instanceof LinkNode);
        assertNotNull(delete.getActionPerformer());
        assertNotNull(cut.getActionPerformer());
        Fixture.edt(() -> f.graph.setSelected(null));
        assertNull(delete.getActionPerformer());
        assertNull(cut.getActionPerformer());
    }

    @Test
    void anOutsideEditShowsWhenTheEditorIsShownAgain() throws Exception {
        Fixture f = new Fixture(tmp);
        Path nav = f.dir.toPath().resolve("src/web/WEB-INF/navigation.xml");
        // Changes the file on disk while the editor is open; hiding and showing the view then
        // rereads it.
        Files.writeString(nav, Files.readString(nav).replace("<from-outcome>help</from-outcome>",
            "<from-outcome>support</from-outcome>"));
        Fixture.edt(() -> {
            f.view.componentHidden();
            f.view.componentShowing();
        });
        assertNull(f.link("help"));
        assertSame(f.page("Page2.jsp"), f.link("support").to);
    }
}
