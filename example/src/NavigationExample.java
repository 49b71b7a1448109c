/* Example start: does the IDE host's part. It starts the module, opens the project folder given
 * (default: the sample project), opens the navigation editor on its navigation.xml, and shows the
 * Properties window of the selected page or link. */

import com.sun.rave.navigation.ModuleInstaller;
import com.sun.rave.navigation.NavigationCookie;
import com.sun.rave.project.model.WebAppProject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.openide.explorer.propertysheet.PropertySheet;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.loaders.MultiDataObject;
import org.openide.windows.TopComponent;

public class NavigationExample {
    public static void main(String[] args) throws Exception {
        // The path is made canonical so the file object lookup resolves one real folder. The
        // relative default resolves only when the program is started from the folder that holds
        // example.
        File dir = new File(args.length > 0 ? args[0] : "example/sample").getCanonicalFile();
        // Starts the module before the project opens, as the test fixture does, so the navigation
        // document is made for the project.
        new ModuleInstaller().restored();
        WebAppProject project = WebAppProject.open(FileUtil.toFileObject(dir));
        // navigation.xml sits under WEB-INF of the project's web folder. getFileObject returns
        // null when it is missing.
        FileObject nav = project.getWebFolder().getFileObject().getFileObject("WEB-INF/navigation.xml");
        final MultiDataObject dobj = (MultiDataObject)DataObject.find(nav);
        // Swing work runs on the event thread. invokeAndWait holds main until both windows are set
        // up.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // The cookie's first view is the graph editor. It is opened and activated so the
                // registry reports it.
                TopComponent view = new NavigationCookie(dobj).getViews()[0];
                view.open();
                view.requestActive();
                // Sizes the window that holds the view to 800 by 600, which leaves room for the
                // Properties frame placed at x 820.
                SwingUtilities.getWindowAncestor(view).setBounds(0, 0, 800, 600);

                final PropertySheet sheet = new PropertySheet();
                // On every registry change, such as a new activated window or selection, the sheet
                // is reset to the activated nodes, so it shows the selected page or link.
                TopComponent.getRegistry().addPropertyChangeListener(new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent e) {
                        sheet.setNodes(TopComponent.getRegistry().getActivatedNodes());
                    }
                });
                JFrame properties = new JFrame("Properties");
                properties.add(sheet);
                properties.setSize(320, 240);
                properties.setLocation(820, 0);
                properties.setVisible(true);
            }
        });
    }
}
