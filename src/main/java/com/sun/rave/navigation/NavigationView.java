/*
 * Shows the navigation Document as a PageFlowGraph inside a scroll pane. The graph is built once,
 * on the first componentOpened, and not at all if the markup unit is busted with errors; every
 * later use therefore checks graph for null. Showing the view syncs the document from the markup
 * and notifies the graph. Hiding it notifies the graph and flushes the markup. On activation it
 * refreshes the graph's nodes, listens to the clipboard and binds the global cut and delete
 * actions to performers that delete the graph selection; deactivation unbinds them.
 */
package com.sun.rave.navigation;

import com.sun.rave.insync.ParserAnnotation;
import com.sun.rave.insync.markup.MarkupUnit;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.IOException;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.openide.ErrorManager;
import org.openide.actions.CopyAction;
import org.openide.actions.CutAction;
import org.openide.actions.DeleteAction;
import org.openide.actions.PasteAction;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.actions.ActionPerformer;
import org.openide.util.actions.SystemAction;
import org.openide.util.datatransfer.ClipboardEvent;
import org.openide.util.datatransfer.ClipboardListener;
import org.openide.util.datatransfer.ExClipboard;
import org.openide.util.datatransfer.PasteType;
import org.openide.windows.TopComponent;

public class NavigationView extends TopComponent {
    
    private PageFlowGraph graph;
    private Document document;
    
    /**
     * Pairs componentShowing with componentHidden so that a repeated show or hide does not sync or
     * flush again.
     */
    private boolean showing = false;
    /**
     * Set before the markup is checked, so a failed init is never retried and graph stays null for
     * the life of the view.
     */
    private boolean initialized = false;
    
    private NavigationView() {
    }
    
    public NavigationView(Document document) {
        this.document = document;
    }

    public void componentOpened() {
        init();
    }
    
    protected void componentClosed() {
    }
    
    public String getName() {
        return NbBundle.getMessage(NavigationView.class, "NavigationView"); // NOI18N
    }
    
    protected String iconResource() {
        return "com/sun/rave/navigation/navigation.gif"; // NOI18N
    }
    
    public HelpCtx getHelpCtx() {
        return new HelpCtx ("projrave_ui_elements_editors_about_navigation_editor"); // NOI18N
    }
            
    public void requestFocus() {
        super.requestFocus();
        // The graph is null if the view was never opened or if init gave up on busted markup.
        if (graph != null) {
            graph.requestFocus();
        }
    }
    
    public void componentShowing() {
        
        if (showing) {
            return;
        }
        showing = true;

        // Update the in-memory model with the latest from the markup file
        try {
            // A failed sync is reported but does not stop the graph from being told it is shown.
            document.sync();
        } catch (Exception e) {
            ErrorManager.getDefault().notify(e);
        }
        
        if (graph != null) {
            graph.shown();
        }
    }
    
    protected void componentHidden() {

        if (!showing) {
            return;
        }
        showing = false;

        if (graph != null) {
            graph.hidden();
        }

        // The markup may have changed...
        MarkupUnit markupUnit = document.getMarkup();
        // Runs on each real hide, after the graph has been told; getMarkup must return non-null
        // here.
        markupUnit.flush(); 
    }
    
    private void init() {
        
        if (initialized) {
            return;
        }
        initialized = true;
    
        MarkupUnit markupUnit = document.getMarkup();

        assert (markupUnit != null);
        
        // Errors are printed to standard output. Init gives up only if at least one error exists,
        // so a busted unit with an empty error array still gets a graph.
        if (markupUnit.getState().isBusted()) {
            System.out.println("The markup unit is invalid!"); // NOI18N
            System.out.println("Errors are:");  // NOI18N
            ParserAnnotation[] errors = markupUnit.getErrors();
            for (int i = 0; i < errors.length; i++) {
                System.out.println("Next error = " + errors[i]); // NOI18N
            }
            if (errors.length > 0) {
                return;
            }
        }
        
        setLayout(new BorderLayout());

        graph = new PageFlowGraph(this, document);

	// Scrolling
        JScrollPane scrollPane = new JScrollPane(graph);
	add(scrollPane, BorderLayout.CENTER);
        // The viewport is handed over only after the scroll pane has been built around the graph.
        graph.setViewport(scrollPane.getViewport());
    }

    private class CBListener implements ClipboardListener {
        public void clipboardChanged(ClipboardEvent ev) {
            // Consumed clipboard events are ignored.
            if (!ev.isConsumed()) {
                updatePasteAction();
            }
        }
    }

    private CBListener cblistener;

    protected void componentActivated() {
        super.componentActivated();

        if (graph != null) {
            graph.updateNodes();
        }

        // Created once and reused, so that componentDeactivated removes the same instance that was
        // added.
        if (cblistener == null) {
            cblistener = new CBListener();
        }

        // Only an ExClipboard accepts listeners, so with a plain system clipboard no listener is
        // registered.
        Clipboard c = getClipboard();
        if (c instanceof ExClipboard) {
            ExClipboard clip = (ExClipboard)c;
            clip.addClipboardListener(cblistener);
        }

        activateActions();
    }

    protected void componentDeactivated() {
        Clipboard c = getClipboard();
        if (c instanceof ExClipboard) {
            ExClipboard clip = (ExClipboard)c;
            clip.removeClipboardListener(cblistener);
        }

        deactivateActions();
    }
        
    
    /** Enable any edit actions (cut/copy/paste/undo */
    private void activateActions() {

      // The actions follow the current selection; without a graph nothing is selected.
      if ((graph == null) || graph.isSelectionEmpty()) {
          disableCutCopyDelete();
      } else {
          enableCutCopyDelete();
      }
      updatePasteAction();
    }
    
    /** Disable any edit actions (cut/copy/paste/undo */
    private void deactivateActions() {

        // A non-null copyActionPerformer means the action objects were looked up, because
        // enableCutCopyDelete sets all of them together.
        if (copyActionPerformer != null) {
            copy.setActionPerformer(null);
            cut.setActionPerformer(null);
            delete.setActionPerformer(null);
        }
        if (paste != null) {
            paste.setPasteTypes(null);
	}
    }
    
    private ActionPerformer copyActionPerformer;
    private ActionPerformer cutActionPerformer;
    private ActionPerformer deleteActionPerformer;

    /**
     * Static because the action objects are global singletons shared by every view. The performers
     * are per instance, so each view installs its own when it activates.
     */
    private static CopyAction copy;
    private static CutAction cut;
    private static DeleteAction delete;
    private static PasteAction paste;

    /* Enable cutting etc. if not already */
    void enableCutCopyDelete() {
        // The first call builds the performers and looks up the actions; later calls only
        // reinstall the performers.
        if (copyActionPerformer == null) {
            copyActionPerformer = new CopyCutActionPerformer(true);
            cutActionPerformer = new CopyCutActionPerformer(false);
            deleteActionPerformer = new DeleteActionPerformer();
            
            copy = (CopyAction)CopyAction.findObject(CopyAction.class, true);
            cut = (CutAction)CutAction.findObject(CutAction.class, true);
            delete = (DeleteAction)DeleteAction.findObject(DeleteAction.class, true);
            // The view sets and clears the performers itself, so focus changes must not clear them
            copy.setSurviveFocusChange(true);
            cut.setSurviveFocusChange(true);
            delete.setSurviveFocusChange(true);
        }

        copy.setActionPerformer(copyActionPerformer);
        cut.setActionPerformer(cutActionPerformer);
        // Update the delete performer only if not already set
        Object perf = delete.getActionPerformer();
        // Compares against this view's performer, so another view's performer is replaced.
        if (perf != deleteActionPerformer) {
            delete.setActionPerformer(deleteActionPerformer);
        }
    }

    /* Disable cutting etc. */
    void disableCutCopyDelete() {
        if (copyActionPerformer != null) {
          copy.setActionPerformer(null);
          cut.setActionPerformer(null);
          delete.setActionPerformer(null);
        }
    }

    class CopyCutActionPerformer implements ActionPerformer {
        boolean isCopy;

        public CopyCutActionPerformer(boolean b) {
            isCopy = b;
        }
        /** Perform the associated action. */
        public void performAction(SystemAction action) {
            // The cut performer (isCopy false) deletes the graph selection.
            if (!isCopy) {
                // The deletion is queued on the event thread instead of running inside the action
                // callback.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        graph.deleteSelection();
                    }
                });
            }
        }
    }

    class DeleteActionPerformer implements ActionPerformer {
        /** Perform the associated action. */
        public void performAction(SystemAction action) {
          // Like cut, this queues the deletion of the current graph selection on the event thread.
          SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                  graph.deleteSelection();
              }
          });
        }
    }

    private void updatePasteAction() {
        boolean pasteEnabled = false;
    
        // Pasting is currently disabled
      if (!pasteEnabled) {
          return;
      }

      if (paste == null) {
          paste = (PasteAction)PasteAction.findObject(PasteAction.class,
                                                      true);
      }
      
        Clipboard clipboard = getClipboard();
        Transferable trans = clipboard.getContents(this);
        if (trans != null) {
            DataFlavor[] df = trans.getTransferDataFlavors();
            int n = 0;
            if (df != null) {
                n = df.length;
            }
            for (int i = 0; i < n; i++) {
                if (df[i].getMimeType().startsWith("application/x-rave-nav-dnd;")) { // NOI18N
                    PasteType[] pasteTypes = new PasteType[]  { new Paste() };
                    paste.setPasteTypes(pasteTypes);
                    return;
                }
            }
        }
        paste.setPasteTypes(null);
    }

    private class Paste extends PasteType {
        public Transferable paste () throws IOException {
            
            Clipboard clipboard = getClipboard();
            Transferable trans = clipboard.getContents(this);
                if (trans != null) {
                    DataFlavor[] df = trans.getTransferDataFlavors();
                    if (df == null) {
                        return null;
                    }
                    try {
                        Object[] objs = (Object[])trans.getTransferData(df[0]);
                    } catch (Exception e) {
                        ErrorManager.getDefault().notify(ErrorManager.INFORMATIONAL, e);
                    }
                    return null;
                }
                return null;
        }
    }
    
    private static Clipboard getClipboard() {
        // Prefers the clipboard registered in the global Lookup and falls back to the system
        // clipboard; the result is never null.
        Clipboard c = (Clipboard)Lookup.getDefault().lookup(Clipboard.class);
        if (c == null) { 
            c = Toolkit.getDefaultToolkit().getSystemClipboard();
        }
        return c;
    }

    public Document getDocument() {
        return document;
    }
    
    public int getPersistenceType(){
        // The view is never saved between sessions, so it is always recreated through
        // NavigationCookie.
        return TopComponent.PERSISTENCE_NEVER;
    }
}
