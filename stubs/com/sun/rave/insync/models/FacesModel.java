/* Stand-in for the IDE's model of a page or fragment: its markup, its beans, and its backing
 * class, whose action handlers it reads, rewrites and adds. */
package com.sun.rave.insync.models;

import com.sun.rave.designtime.DesignBean;
import com.sun.rave.insync.Model;
import com.sun.rave.insync.UndoEvent;
import com.sun.rave.insync.live.LiveBean;
import com.sun.rave.insync.live.LiveUnit;
import com.sun.rave.insync.live.MethodBindDesignProperty;
import com.sun.rave.insync.markup.MarkupUnit;
import com.sun.rave.project.model.GenericItem;
import com.sun.rave.project.model.WebAppProject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openide.ErrorManager;
import org.openide.cookies.OpenCookie;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObject;
import org.w3c.dom.Element;

public class FacesModel extends Model {
    private final MarkupUnit markup;
    private final Map beans = new HashMap();
    /** The backing class's source while it has unwritten changes */
    private String backingSource;

    FacesModel(FacesModelSet owner, FileObject file) {
        super(owner, file);
        markup = new MarkupUnit(file);
    }

    public void sync() {
        if (markup.sync()) {
            beans.clear();
        }
    }

    public void flush() {
        markup.flush();
        if (backingSource != null) {
            try {
                OutputStream out = getBackingFile().getOutputStream();
                try {
                    out.write(backingSource.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                ErrorManager.getDefault().notify(e);
            }
            backingSource = null;
        }
    }

    public boolean isBusted() {
        return markup.getState().isBusted();
    }

    public DesignBean getRootBean() {
        return isBusted() ? null : getBean(markup.getDom().getDocumentElement());
    }

    public LiveBean getBean(Element e) {
        LiveBean bean = (LiveBean)beans.get(e);
        if (bean == null) {
            bean = new LiveBean(this, e);
            beans.put(e, bean);
        }
        return bean;
    }

    /** The bean with the id given, or null */
    public DesignBean findBean(String id) {
        org.w3c.dom.NodeList all = markup.getDom().getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            if (id.equals(((Element)all.item(i)).getAttribute("id"))) {
                return getBean((Element)all.item(i));
            }
        }
        return null;
    }

    public MarkupUnit getMarkupUnit() {
        return markup;
    }

    public WebAppProject getProject() {
        return owner.getProject();
    }

    public LiveUnit getLiveUnit() {
        return new LiveUnit(this);
    }

    public UndoEvent writeLock(String description) {
        return new UndoEvent(description);
    }

    /** Write the changed pages and backing classes */
    public void writeUnlock(UndoEvent undo) {
        ((FacesModelSet)owner).flushAll();
    }

    public void beanCreated(DesignBean bean) {
        markup.setModified();
    }

    /** The page's backing class: Page1.jsp has Page1.java */
    private FileObject getBackingFile() {
        try {
            GenericItem backing = getProject().getBackingFile(GenericItem.findItem(DataObject.find(file)));
            return backing == null ? null : backing.getFileObject();
        } catch (IOException e) {
            return null;
        }
    }

    private String getBackingSource() {
        if (backingSource != null) {
            return backingSource;
        }
        try {
            FileObject f = getBackingFile();
            return f == null ? "" : f.asText("UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    private static Pattern handlerReturn(String method) {
        return Pattern.compile("(public\\s+String\\s+" + Pattern.quote(method)
            + "\\s*\\(\\s*\\)\\s*\\{[^}]*?return\\s+)\"([^\"]*)\"");
    }

    /** The string literal the handler method returns, else null */
    public String getHandlerReturn(String method) {
        Matcher m = handlerReturn(method).matcher(getBackingSource());
        return m.find() ? m.group(2) : null;
    }

    public void setHandlerReturn(String method, String value) {
        Matcher m = handlerReturn(method).matcher(getBackingSource());
        if (m.find()) {
            backingSource = m.replaceFirst(Matcher.quoteReplacement(m.group(1) + "\"" + value + "\""));
        }
    }

    /** Open the handler of the bean's action; a literal action first gets a handler returning it */
    public void openDefaultHandler(DesignBean bean) {
        FileObject backing = getBackingFile();
        if (backing == null) {
            return;
        }
        MethodBindDesignProperty action = (MethodBindDesignProperty)bean.getProperty("action");
        if (action != null && action.getEventReference().getHandlerName() == null) {
            String method = bean.getInstanceName() + "_action";
            String outcome = action.getValueSource();
            String source = getBackingSource();
            int end = source.lastIndexOf('}');
            backingSource = source.substring(0, end) + "\n    public String " + method + "() {\n"
                + "        return " + (outcome == null ? "null" : "\"" + outcome + "\"") + ";\n    }\n"
                + source.substring(end);
            action.setValueSource("#{" + backing.getName() + "." + method + "}");
            writeUnlock(null);
        }
        try {
            OpenCookie open = DataObject.find(backing).getLookup().lookup(OpenCookie.class);
            if (open != null) {
                open.open();
            }
        } catch (IOException e) {
            ErrorManager.getDefault().notify(e);
        }
    }
}
