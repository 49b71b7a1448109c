package com.sun.rave.navigation;

import com.sun.rave.designtime.DesignBean;
import com.sun.rave.designtime.DesignProperty;
import com.sun.rave.insync.Model;
import com.sun.rave.insync.ModelSet;
import com.sun.rave.insync.UndoEvent;
import com.sun.rave.insync.faces.config.NavigationCase;
import com.sun.rave.insync.faces.config.NavigationRule;
import com.sun.rave.insync.live.MethodBindDesignEvent;
import com.sun.rave.insync.live.MethodBindDesignProperty;
import com.sun.rave.insync.models.ConfigModel;
import com.sun.rave.insync.models.FacesModel;
import com.sun.rave.insync.models.FacesModelSet;
import com.sun.rave.project.model.GenericFolder;
import com.sun.rave.project.model.GenericItem;
import com.sun.rave.project.model.WebAppProject;

import java.awt.Image;
import java.beans.BeanInfo;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.faces.component.UICommand;
import javax.swing.SwingUtilities;

import org.openide.ErrorManager;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.URLMapper;
import org.openide.loaders.DataObject;
import org.openide.util.NbBundle;
import org.openide.util.Trace;

/** The document is a wrapper around the JSF configuration file
 * containing all the navigation rules in the application.
 * It creates the Pages, Links and PageBeans representing the
 * web pages, the JSF rules and the clickable UI components
 * like buttons.
 *
 */
public class Document extends ConfigModel {
    private ArrayList pages;

    /** Used internally for quick lookup of pages by name */
    private HashMap pageMap;

    /** All the links in the document */
    private ArrayList links;

    /** Reference to the PageFlowGraph which displays me */
    PageFlowGraph graph;

    /** A "faked" page standing in for any page referenced by
     * rules which isn't found on the site (bad navigation rules)
     */
    public Page ERROR_PAGE = new Page(NbBundle.getMessage(Document.class, "ErrorPage"), null, this);

    /** Create a new document for navigation model.
     * @param owner the model set I belong to
     * @param file the actual file (navigation.xml) in the project
     */
    public Document(ModelSet owner, FileObject file) {
        super(owner, file);
    }

    /** Compute the page list */
    public ArrayList getPages() {
        if (pages != null) {
            return pages;
        }

        pages = new ArrayList();
        pageMap = new HashMap();

        WebAppProject prj = getProject();

        // Without a project the page list stays empty and links are not computed.
        if (prj == null) {
            return pages;
        }

        GenericFolder forms = prj.getWebFolder();
        Iterator it = forms.getContents().iterator();

        while (it.hasNext()) {
            GenericItem item = (GenericItem)it.next();

            if (item.isFolder()) {
                getSubFolderPages((GenericFolder)item, pages);
            } else {

                DataObject d = item.getDataObject();

                if (d != null) {
                    if (WebAppProject.isWebPage(d)) {
                        String name = d.getPrimaryFile().getNameExt();
                        // Page fragments (.jspf) cannot be navigation targets, so they get no
                        // Page.
                        if (name.endsWith(".jspf")) {
                            continue;
                        }
                        Page page = new Page(name, item, this);
                        pages.add(page);
                        pageMap.put(name, page);
                    }
                }
            }
        }

        // Computing links fills each page's pointsTo and pointedTo lists.
        getLinks();

        return pages;
    }

    /** The names of the web pages */
    public String[] getWebPages() {
        ArrayList list = getPages();
        String[] names = new String[list.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((Page)list.get(i)).name;
        }
        return names;
    }

    private void getSubFolderPages(
        final GenericFolder folder,
        final List pageList) {
        
        Iterator it = folder.getContents().iterator();

        while (it.hasNext()) {
            GenericItem item = (GenericItem)it.next();

            if (item.isFolder()) {
                getSubFolderPages((GenericFolder)item, pageList);
            } else {

                DataObject d = item.getDataObject();

                if (d != null) {
                    if (WebAppProject.isWebPage(d)) {
                        // Page names are the folder path relative to the web root plus the file
                        // name, e.g. folder "src/web/admin" and file "Login.jsp" give
                        // "admin/Login.jsp", matching a view id once its leading "/" is stripped.
                        // Pages found here go into the pages and pageMap fields directly.
                        String folderPath = folder.getRelativePath().replaceFirst("src/web/", "");
                        String subFolderPageName = folderPath + "/" + d.getPrimaryFile().getNameExt();
                        if (subFolderPageName.endsWith(".jspf")) {
                            continue;
                        }
                        Page page = new Page(subFolderPageName, item, this);
                        pages.add(page);
                        pageMap.put(subFolderPageName, page);
                    }
                }
            }
        }
    }
    
    /** Compute the list of links in the document */
    public ArrayList getLinks() {
        if (links != null) {
            return links;
        }

        if (pages == null) {
            getPages();
        }

        // Now do the same thing for links
        links = new ArrayList();

        int n = pages.size();

        for (int i = 0; i < n; i++) {
            Page p = (Page)pages.get(i);
            p.pointedTo = null;
            p.pointsTo = null;
        }

        ERROR_PAGE.pointedTo = null;
        ERROR_PAGE.pointsTo = null;

        // The edge lists of every page were cleared above, so rebuilding from the rules never
        // duplicates entries even when this runs twice, as it does when getPages is reached from
        // here and calls back in.
        NavigationRule rules[] = unit.getRules();

        for (int i = 0; i < rules.length; i++) {
            String from = rules[i].getFromView();

            // View ids in the rules start with "/" while pageMap keys do not, so "/Page1.jsp" is
            // looked up as "Page1.jsp".
            if (from != null && from.startsWith("/")) {
                from = from.substring(1);
            }

            NavigationCase cases[] = rules[i].getCases();

            for (int j = 0; j < cases.length; j++) {
                String to = cases[j].getToView();
                String outcome = cases[j].getFromOutcome();

                assert Trace.trace("nav.events", "Found new rule: ");
                assert Trace.trace(
                    "nav.events", "  from=" + from);
                assert Trace.trace(
                    "nav.events", "  outcome=" + outcome);
                assert Trace.trace("nav.events", "  to=" + to);

                if (to != null && to.startsWith("/")) {
                    to = to.substring(1);
                }

                if ((from == null) && (to == null)) {
                    ErrorManager.getDefault().
                        log("Skipping navigation rule " + rules[i] +
                        " case " + cases[j] + " because both from and to " +
                        "are null");

                    continue;
                }

                Page fromPage = null;

                if (from != null) {
                    fromPage = (Page)pageMap.get(from);
                }

                Page toPage = null;

                if (to != null) {
                    toPage = (Page)pageMap.get(to);
                }

                // A case is drawn only if at least one end is a known page; an unknown or missing
                // end is replaced by ERROR_PAGE, so at most one end of a link is ever the error
                // page.
                if ((fromPage == null) && (toPage == null)) {
                    ErrorManager.getDefault().
                        log("Skipping navigation rule " + rules[i] +
                        " case " + cases[j] + " because both from and to " +
                        "are null");

                    continue;
                }

                if (fromPage == null) {
                    fromPage = ERROR_PAGE;
                } else if (toPage == null) {
                    toPage = ERROR_PAGE;
                }

                Link link = new Link(outcome, fromPage, toPage, cases[j]);
                links.add(link);

                if (fromPage.pointsTo == null) {
                    fromPage.pointsTo = new ArrayList(3);
                }

                // Several cases between the same two pages add the same page more than once;
                // removeLink removes one occurrence per link.
                fromPage.pointsTo.add(toPage);

                if (toPage.pointedTo == null) {
                    toPage.pointedTo = new ArrayList(3);
                }

                toPage.pointedTo.add(fromPage);
            }
        }

        return links;
    }

    /** Overrides superclass method and flushes out any cached
     * information if the document changes
     */
    protected void handleDomChanged() {
        // A DOM change keeps the page list but invalidates links, since only the rules changed.
        links = null;

        if (graph != null) {
            graph.needLayout();
            graph.repaint();
            graph.updateNodes();
        }
    }
    
    /** Overrides superclass method and flushes out any cached
     * information if the project changes
     */
    protected void handleProjectChanged() {
        // Graph updates must run on the event thread, so calls from other threads are re-posted
        // there and return at once.
        if (!SwingUtilities.isEventDispatchThread()) {
            // Make sure we're on the UI thread before mucking with the UI
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    handleProjectChanged();
                }
            });
            return;
        }
        
        // Pages are dropped together with pageMap so both are rebuilt from the project;
        // handleDomChanged then drops links as well.
        pages = null;
        pageMap = null;

        flush();

        handleDomChanged();
    }

    protected void handleProjectItemsRenamed(GenericItem[] items, String[] oldNames) {
        // items and oldNames are parallel arrays: oldNames[f] is the former name of items[f].
        assert items != null && oldNames != null && items.length == oldNames.length;

        // make sure rules reflect new names of files after those files are renamed.
        for(int f = 0; f < items.length; f++) {
            DataObject d = items[f].getDataObject();
            if (WebAppProject.isWebPage(d)) {
                String newName = d.getPrimaryFile().getNameExt();
                String oldName = oldNames[f];

                NavigationRule rules[] = unit.getRules();
                for (int i = 0; i < rules.length; i++) {
                    String from = rules[i].getFromView();
                    if (from != null && from.startsWith("/")) {
                        from = from.substring(1);
                    }
                    if(from != null && from.equals(oldName)) {
                        // The new name is written without a leading "/", even where the old view
                        // id had one.
                        rules[i].setFromView(newName);                        
                    }
                    NavigationCase cases[] = rules[i].getCases();
                    for (int j = 0; j < cases.length; j++) {
                        String to = cases[j].getToView();
                        if (to != null && to.startsWith("/")) {
                            to = to.substring(1);
                        }
                        if(to != null && to.equals(oldName)) {
                            cases[j].setToView(newName);                            
                        }                                                
                    }
                }
            }
        }
        // Rebuilding pages and links afterwards makes the renamed pages appear under their new
        // names.
        handleProjectChanged();        
    }

    /** Get the list of PageBeans for a page, i.e. usually the page with all the
     * UICommand instances on it since those are the components that may be
     * linked to a JSF rule.
     */
    public boolean updateBeans(Page p) {
        FacesModel model = p.getModel();
        assert Trace.trace("nav.events", "model=" + model);

        // The model is synced before checking it; a busted model leaves p.beans unchanged and
        // returns false.
        model.sync();

        if (model.isBusted()) {
            return false;
        }

        DesignBean container = model.getRootBean();
        assert Trace.trace("nav.events", "Container = " + container);
        ArrayList zoomedBeans = new ArrayList();

        if (container != null) {
            findCommandBeans(model, container, zoomedBeans, true);
            assert Trace.trace("nav.events", "Command beans=" + zoomedBeans);
        } else {
            assert Trace.trace("nav.events", "No container!");
        }

        p.beans = new ArrayList();

        for (int i = 0; i < zoomedBeans.size(); i++) {
            DesignBean bean = (DesignBean)zoomedBeans.get(i);
            String name = bean.getInstanceName();
            BeanInfo bi = bean.getBeanInfo();
            Image icon = (bi != null) ? bi.getIcon(BeanInfo.ICON_COLOR_16x16) : null;

            // The bean icon may be missing; fall back to the generic command icon
            if (icon == null) {
                icon = PageFlowGraph.getCommandIcon();
            }

            DesignProperty pr = bean.getProperty("action");
            // A bean without an action property is listed with the action "Unknown".
            String action = (pr != null) ? pr.getValueSource() : "Unknown";
            Object actionO = (pr != null) ? pr.getValue() : null;
            PageBean b = new PageBean(bean, action, p, name, icon);

            // An action like "#{...}" is a method binding; when its handler returns a constant
            // string, that string is shown as the outcome instead of the expression.
            if (action != null && action.startsWith("#{")) {
                b.dynamic = true;
                if (pr instanceof MethodBindDesignProperty) {
                    MethodBindDesignProperty mpr = (MethodBindDesignProperty) pr;
                    MethodBindDesignEvent mev = mpr.getEventReference();
                    if (mev != null) {
                        Object ret = mev.getHandlerMethodReturn();
                        if (ret instanceof String) {
                            b.action = (String) ret;
                        }
                    }
                }
            }
            p.beans.add(b);
        }

        // If the graph cannot lay out just this page, a full relayout is requested.
        if (graph != null && !graph.layoutPage(p)) {
            graph.needLayout(false, true);
            graph.repaint();
        }

        return true;
    }



    /** Find the model of the fragment referenced by the "file"
     * property of an include bean
     */
    private static FacesModel getFragmentModel(FacesModel model, 
        DesignBean fragment) {
        // Some custom include...
        DesignProperty prop = fragment.getProperty("file");

        // A non-String value, null included, means no usable fragment file.
        Object fileO = prop.getValue();

        if (!(fileO instanceof String)) {
            return null;
        }

        String file = (String)fileO;

        if ((file == null) || (file.length() == 0)) {
            return null;
        }

        // The include's file is resolved relative to the page's base URL; the first matching file
        // object with a faces model wins.
        URL reference = model.getMarkupUnit().getBase();

        URL url = null;

        try {
            url = new URL(reference, file);

            if (url == null) {
                return null;
            }
        } catch (MalformedURLException e) {
            ErrorManager.getDefault().notify(e);
            return null;
        }

        WebAppProject project = model.getProject();

        FacesModelSet models = FacesModelSet.getInstance(project);

        if (models == null) {
            return null;
        }

        FileObject[] fos = URLMapper.findFileObjects(url);

        if ((fos == null)) {
            return null;
        }
        
        for(int i = 0; i < fos.length; i++) {
            FacesModel fragmentModel = models.getFacesModel(fos[i]);
            if (fragmentModel != null){
                return fragmentModel;
            }
        }
        return null;
    }
    
    /** Look for command beans, but if you find an &lt;f:subview&gt; or
     * include, search it too
     */
    private static void findCommandBeans(FacesModel model, DesignBean container,
        List beans, boolean includeFragments) {
        int n = container.getChildBeanCount();

        for (int i = 0; i < n; i++) {
            DesignBean bean = container.getChildBean(i);

            // Only UICommand instances can trigger navigation outcomes.
            if (bean.getInstance() instanceof UICommand) {
                beans.add(bean);
            }

            String className = (bean.getInstance() != null) ? bean.getInstance().getClass().getName()
                                                            : "";

            // An include directive is searched through the fragment's own model and root bean
            // instead of as a container of this page; fragments inside it are searched too.
            if (includeFragments &&
                    className.equals("com.sun.jsfcl.xhtml.Jsp_Directive_Include")) {
                FacesModel fragmentModel = getFragmentModel(model, bean);

                if (fragmentModel != null) {
                    findCommandBeans(fragmentModel, fragmentModel.getRootBean(), beans, true);
                }
            } else if (bean.isContainer()) {
                findCommandBeans(model, bean, beans, includeFragments);
            }
        }
    }

    /** Set the outcome of a rule, i.e. what string should be returned
     * from the associated button's source code when you click on it
     */
    public boolean setOutcomeNoLayout(Link link, String outcome,
        DesignProperty addLinkTo) {
        String oldOutcome = link.outcome;
        // Precondition: the link's cached outcome matches its navigation case; it is the key used
        // to find the beans to update. An empty new outcome is rejected before anything changes.
        assert oldOutcome.equals(link.navcase.getFromOutcome());
        if (outcome.length() <= 0) {
            return false;
        }

        link.navcase.setFromOutcome(outcome);
        link.outcome = outcome;
        unit.flush();

        // The error page has no beans or model, so it is excluded from the bean update.
        if ((link.from.beans == null) && (link.from != ERROR_PAGE)) {
            // Force sync of beans
            updateBeans(link.from);
        }

        if ((link.from.beans != null) && (link.from != ERROR_PAGE)) {
            // Also need to go update the action property
            int n = link.from.beans.size();
            UndoEvent undo = null;

            // The write lock groups the property edits into one undo event and is always released
            // in the finally block, even if an edit throws.
            try {
                undo = link.from.model.writeLock(null);

                for (int i = 0; i < n; i++) {
                    PageBean b = (PageBean)link.from.beans.get(i);

                    if (b.bean != null) {
                        DesignProperty pr = b.bean.getProperty("action");

                        if (pr != null) {
                            // By default only beans whose action is the literal old outcome follow
                            // the rename.
                            boolean setValueSource = oldOutcome.equals(pr.getValueSource());

                            if (pr instanceof MethodBindDesignProperty) {
                                MethodBindDesignProperty mpr =
                                    (MethodBindDesignProperty)pr;
                                MethodBindDesignEvent mev = mpr.getEventReference();

                                if (mev != null) {
                                    // A method-bound action is updated when it is the property
                                    // being linked or its handler already returns the old outcome.
                                    // With a handler, the return value in its source changes
                                    // instead of the action; without one, the outcome becomes the
                                    // action's value source.
                                    if (addLinkTo == pr || oldOutcome.equals(mev.getHandlerMethodReturn())) {
                                        if (mev.getHandlerName() == null) {
                                            // This happens if you're just adding the event.
                                            setValueSource = true;
                                        } else {
                                            // Update the handler's return value instead of the value source
                                            mev.setHandlerMethodReturn(outcome);
                                            setValueSource = false;
                                        }
                                    }
                                }
                            }

                            if (setValueSource) {
                                pr.setValueSource(outcome);
                            }
                        }
                    }
                }
            } finally {
                link.from.model.writeUnlock(undo);
                addLinkTo = null;
            }
        }

        return true;
    }

    /** Set the outcome of a rule, i.e. what string should be returned
     * from the associated button's source code when you click on it
     */
    public void setOutcome(Link link, String outcome) {
        if (setOutcomeNoLayout(link, outcome, null) && (graph != null)) {
            graph.needLayout(false, true);
            graph.updateNodes();
        }
    }

    /** Find or create a rule for the given page
     */
    private NavigationRule findRule(Page from) {
        // Find a rule which starts from this document.
        NavigationRule rules[] = unit.getRules();

        for (int i = 0; i < rules.length; i++) {
            // A from-view matches the page name with or without a leading "/"; a rule without
            // one matches no page. If no rule matches, a new rule is added for this page.
            if (from.name.equals(rules[i].getFromView()) || ("/" + from.name).equals(rules[i].getFromView())) {
                return rules[i];
            }
        }

        NavigationRule rule = unit.addRule();
        rule.setFromView(from.name);

        return rule;
    }

    /** Use an algorithm to come up with a default name for this rule,
     * when one is created from a link.
     */
    String getDefaultName(Page from) {
        // Returns the first unused "caseN" among outcomes of rules whose from-view names the page,
        // with or without a leading "/", e.g. with case1 and case2 taken it returns "case3".
        String basename = "case";
        int num = 1;

        while (true) {
            String name = basename + Integer.toString(num);

            boolean used = false;

            NavigationRule rules[] = unit.getRules();

            for (int i = 0; i < rules.length; i++) {
                if (from.name.equals(rules[i].getFromView()) || ("/" + from.name).equals(rules[i].getFromView())) {
                    NavigationCase cases[] = rules[i].getCases();

                    for (int j = 0; j < cases.length; j++) {
                        if ((cases[j].getFromOutcome() != null) &&
                                cases[j].getFromOutcome().equals(name)) {
                            used = true;

                            break;
                        }
                    }

                    if (used) {
                        break;
                    }
                }
            }

            if (!used) {
                return name;
            }

            num++;
        }
    }

    /** Create a new link between the two given pages. If a pagebean
     * is specified as non null that pagebean's onclick action
     * will be assigned to the new link.
     */
    public Link addLink(Page from, Page to, PageBean pbean) {
        Link link = null;

        try {
            // ignoreEvents is held true while this method edits the rules, and reset in the
            // finally block even on failure. Links and edge lists are updated here by hand instead
            // of being rebuilt, so getLinks must already have filled links.
            ignoreEvents = true;

            String outcome = getDefaultName(from);
            NavigationRule rule = findRule(from);
            NavigationCase navcase = rule.addCase();
            navcase.setToView(to.name);
            navcase.setFromOutcome(outcome);

            link = new Link(outcome, from, to, navcase);
            links.add(link);

            if (from.pointsTo == null) {
                from.pointsTo = new ArrayList(3);
            }

            from.pointsTo.add(to);

            if (to.pointedTo == null) {
                to.pointedTo = new ArrayList(3);
            }

            to.pointedTo.add(from);

            if (pbean != null) {
                assignLink(pbean, link);
            }
        } finally {
            ignoreEvents = false;

            if (graph != null) {
                graph.needLayout(false, true);
                graph.repaint();
                graph.updateNodes();
            }

            unit.flush();
        }

        return link;
    }

    /** Assign the given pagebean's action to the outcome of the given link.
     */
    public void assignLink(PageBean pageBean, Link port) {
        DesignProperty addLinkTo = pageBean.bean.getProperty("action");
        // The link's current outcome is passed unchanged, so the only effect is making this bean's
        // action return that outcome.
        setOutcomeNoLayout(port, port.outcome, addLinkTo);
    }

    /** Remove the given link */
    public Link removeLink(Link link) {
        try {
            ignoreEvents = true;

            NavigationRule rule = link.navcase.getRule();
            // A rule is removed only once its last case is gone, so other cases from the same page
            // survive.
            rule.removeCase(link.navcase);

            // Only remove the rule if there are no more cases in it
            NavigationCase cases[] = rule.getCases();

            if (cases.length == 0) {
                unit.removeRule(rule);
            }

            // Dropping the cached links makes the next getLinks rebuild them from the rules.
            links = null;

            link.to.pointedTo.remove(link.from);
            link.from.pointsTo.remove(link.to);
            link.from.beanLinks = null;

            // The page model is looked up lazily; without one the rules are still changed but no
            // bean actions are cleared.
            if ((link.from != ERROR_PAGE) && (link.from.model == null)) {
                FacesModel model = ((FacesModelSet)owner).getFacesModel(link.from.dobj.getPrimaryFile());

                if (model == null) {
                    ErrorManager.getDefault()
                                .log("Data object " + link.from.dobj +
                        " ain't got no insync Model!");

                    return link;
                }

                link.from.model = model;
            }

            if ((link.from != ERROR_PAGE) && !link.from.model.isBusted()) {
                DesignBean container = link.from.model.getRootBean();

                ArrayList beans = new ArrayList();
                // Fragments are not searched here, so only beans on the page itself have their
                // action cleared, and only when the action is literally this link's outcome.
                findCommandBeans(link.from.model, container, beans, false);

                int n = beans.size();

                UndoEvent undo = null;

                try {
                    undo = link.from.model.writeLock(null);

                    for (int i = 0; i < n; i++) {
                        DesignBean lb = (DesignBean)beans.get(i);
                        DesignProperty pr = lb.getProperty("action");

                        if ((pr != null) && link.outcome.equals(pr.getValueSource())) {
                            pr.unset();
                        }
                    }
                } finally {
                    link.from.model.writeUnlock(undo);
                }
            }
        } finally {
            ignoreEvents = false;

            if (graph != null) {
                graph.needLayout(false, true);
                graph.repaint();
            }

            unit.flush();
        }

        return link;
    }
    
    public static class Factory implements Model.Factory {
        public Model newInstance(ModelSet set, FileObject file) {
            // Only a file named exactly "navigation.xml" gets a Document; null is returned for
            // every other file.
            String nameext = file.getNameExt();
            return nameext.equals("navigation.xml") ? new Document(set, file) :
                                                      null;
        }
    }
}
