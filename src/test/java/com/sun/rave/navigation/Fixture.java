package com.sun.rave.navigation;

import com.sun.rave.project.model.WebAppProject;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.loaders.MultiDataObject;

/** The editor opened on a copy of the sample project, joined as the example start joins it */
final class Fixture {
    private static boolean restored;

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
            view.componentActivated();
        });
        document = view.getDocument();
        graph = document.graph;
        paint();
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
