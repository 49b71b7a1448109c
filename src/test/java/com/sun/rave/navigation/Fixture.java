package com.sun.rave.navigation;

import com.sun.rave.project.model.WebAppProject;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.loaders.MultiDataObject;
import org.openide.util.NbBundle;
import org.openide.util.actions.CallbackSystemAction;
import org.openide.util.actions.SystemAction;

/** The editor opened on a copy of the sample project, joined as the example start joins it */
final class Fixture {
    private static boolean restored;
    private static long clock = System.currentTimeMillis();

    final File dir;
    final WebAppProject project;
    final NavigationView view;
    final Document document;
    final PageFlowGraph graph;

    Fixture(Path tmp) throws Exception {
        dir = tmp.toFile().getCanonicalFile();
        Path sample = Paths.get("example/sample");
        try (Stream<Path> files = Files.walk(sample)) {
            files.forEach(p -> copy(p, dir.toPath().resolve(sample.relativize(p).toString())));
        }
        if (!restored) {
            new ModuleInstaller().restored();
            restored = true;
        }
        project = WebAppProject.open(FileUtil.toFileObject(dir));
        MultiDataObject dobj = (MultiDataObject)DataObject.find(file("src/web/WEB-INF/navigation.xml"));
        view = (NavigationView)new NavigationCookie(dobj).getViews()[0];
        edt(() -> {
            view.componentOpened();
            view.componentShowing();
            view.requestActive();
        });
        document = view.getDocument();
        graph = document.graph;
        if (graph != null) {
            paint();
        }
    }

    private static void copy(Path from, Path to) {
        try {
            if (!Files.exists(to)) {
                Files.copy(from, to);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    FileObject file(String path) {
        FileObject fo = FileUtil.toFileObject(new File(dir, path));
        return fo;
    }

    String read(String path) throws IOException {
        return Files.readString(new File(dir, path).toPath());
    }

    /** Lay out and paint the graph, as a shown window does */
    void paint() throws Exception {
        edt(() -> {
            graph.setSize(800, 600);
            BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            graph.paint(g);
            g.dispose();
        });
    }

    Page page(String name) {
        for (Object o : document.getPages()) {
            if (((Page)o).name.equals(name)) {
                return (Page)o;
            }
        }
        return null;
    }

    Link link(String outcome) {
        for (Object o : document.getLinks()) {
            if (((Link)o).outcome.equals(outcome)) {
                return (Link)o;
            }
        }
        return null;
    }

    /** A private field of the graph, such as its tip */
    Object graphField(String name) throws Exception {
        Field f = PageFlowGraph.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(graph);
    }

    /** Send the graph a mouse event, as the user's mouse does */
    void mouse(int id, int x, int y, int button, int clicks) throws Exception {
        mouse(id, x, y, button, clicks, 0);
    }

    /** With modifier keys held, such as Shift */
    void mouse(int id, int x, int y, int button, int clicks, int keys) throws Exception {
        int modifiers = keys | (id == MouseEvent.MOUSE_DRAGGED || id == MouseEvent.MOUSE_PRESSED
            ? MouseEvent.getMaskForButton(button) : 0);
        // a second apart, so that no two clicks make a double click
        long when = clock += 1000;
        edt(() -> graph.dispatchEvent(new MouseEvent(graph, id, when, modifiers,
            x, y, clicks, false, button)));
        paint();
    }

    /** Drag with the left button from one point to another */
    void drag(int x1, int y1, int x2, int y2) throws Exception {
        mouse(MouseEvent.MOUSE_PRESSED, x1, y1, MouseEvent.BUTTON1, 1);
        mouse(MouseEvent.MOUSE_DRAGGED, (x1 + x2) / 2, (y1 + y2) / 2, MouseEvent.BUTTON1, 0);
        mouse(MouseEvent.MOUSE_DRAGGED, x2, y2, MouseEvent.BUTTON1, 0);
        mouse(MouseEvent.MOUSE_RELEASED, x2, y2, MouseEvent.BUTTON1, 1);
    }

    /** Click at the middle of a page and wait for its components to be listed */
    Page zoom(String name) throws Exception {
        Page p = page(name);
        Object listed = p.beans;
        mouse(MouseEvent.MOUSE_CLICKED, p.x() + p.w() / 2, p.y() + p.h() / 2, MouseEvent.BUTTON1, 1);
        // the scan lists the page's components anew, or tells why it cannot
        String scanning = NbBundle.getMessage(PageFlowGraph.class, "ScanningPage");
        for (int i = 0; i < 100 && p.beans == listed && scanning.equals(graphField("beanStatus")); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
        paint();
        return p;
    }

    /** The item of the graph's popup menu at a point with the label of the bundle key given */
    JMenuItem popupItem(int x, int y, String key) throws Exception {
        Method create = PageFlowGraph.class.getDeclaredMethod("createPopup", int.class, int.class, JComponent.class);
        create.setAccessible(true);
        JPopupMenu menu = (JPopupMenu)create.invoke(graph, x, y, graph);
        String label = NbBundle.getMessage(PageFlowGraph.class, key);
        for (Component c : menu.getComponents()) {
            if (c instanceof JMenuItem && label.equals(((JMenuItem)c).getText())) {
                return (JMenuItem)c;
            }
        }
        return null;
    }

    /** Choose a menu item */
    void choose(JMenuItem item) throws Exception {
        edt(() -> item.doClick(0));
        paint();
    }

    /** Select, choose Delete or Cut and answer the confirmation */
    void delete(Object selected, Class<? extends CallbackSystemAction> action, Object answer) throws Exception {
        TestDialogDisplayer.answer = answer;
        edt(() -> graph.setSelected(selected));
        CallbackSystemAction a = SystemAction.get(action);
        edt(() -> a.getActionPerformer().performAction(a));
        paint();
    }

    PageBean bean(Page p, String name) {
        for (Object o : p.beans) {
            if (((PageBean)o).name.equals(name)) {
                return (PageBean)o;
            }
        }
        return null;
    }

    /** Run on the event thread and let what it posts there run too */
    static void edt(ThrowingRunnable r) throws Exception {
        Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                r.run();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        SwingUtilities.invokeAndWait(() -> { });
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }
}
