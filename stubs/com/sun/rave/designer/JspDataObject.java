/* Stand-in for the IDE's data object of a page, fragment or backing class (see JspDataLoader). */
package com.sun.rave.designer;

import com.sun.rave.insync.models.FacesModelSet;
import com.sun.rave.project.model.GenericItem;

import java.awt.BorderLayout;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.openide.ErrorManager;
import org.openide.cookies.OpenCookie;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataFolder;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectExistsException;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.MultiFileLoader;
import org.openide.windows.TopComponent;

public class JspDataObject extends MultiDataObject {

    public JspDataObject(FileObject primaryFile, MultiFileLoader loader) throws DataObjectExistsException {
        super(primaryFile, loader);
        getCookieSet().add(new OpenCookie() {
            public void open() {
                openWindow();
            }
        });
        if (!primaryFile.hasExt("java")) {
            getCookieSet().add(new DesignViewsCookie() {
                public WebForm getWebForm() {
                    return JspDataObject.this.getWebForm();
                }
            });
        }
    }

    private WebForm getWebForm() {
        GenericItem item = GenericItem.findItem(this);
        return item == null ? null
            : new WebForm(FacesModelSet.getInstance(item.getProject()).getFacesModel(getPrimaryFile()));
    }

    /** Show the file's text in a read-only window */
    private void openWindow() {
        TopComponent window = new TopComponent();
        window.setName(getPrimaryFile().getNameExt());
        window.setLayout(new BorderLayout());
        JTextArea text = new JTextArea(30, 80);
        try {
            text.setText(getPrimaryFile().asText("UTF-8"));
        } catch (IOException e) {
            ErrorManager.getDefault().notify(e);
        }
        text.setEditable(false);
        window.add(new JScrollPane(text), BorderLayout.CENTER);
        window.open();
        window.requestActive();
    }

    /** A copy of the template named after the new object; a class keeps its name in step and
     * belongs to the package of its folder under the project's src/java */
    protected DataObject handleCreateFromTemplate(DataFolder folder, String name) throws IOException {
        String text = getPrimaryFile().asText("UTF-8");
        if (getPrimaryFile().hasExt("java")) {
            text = text.replace("class " + getPrimaryFile().getName(), "class " + name);
            GenericItem item = GenericItem.findItem(folder);
            FileObject sources = item == null ? null
                : item.getProject().getProjectDirectory().getFileObject("src/java");
            String pkg = sources == null ? null : FileUtil.getRelativePath(sources, folder.getPrimaryFile());
            if (pkg != null && pkg.length() > 0) {
                text = "package " + pkg.replace('/', '.') + ";\n\n" + text;
            }
        }
        FileObject created = folder.getPrimaryFile().createData(name, getPrimaryFile().getExt());
        OutputStream out = created.getOutputStream();
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
        return DataObject.find(created);
    }
}
