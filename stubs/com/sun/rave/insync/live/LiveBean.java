/* Stand-in for the IDE's live bean: an element of a page's DOM. Its id is the instance name, its
 * attributes the properties, and its instance a JSF component for h: tags or an include directive. */
package com.sun.rave.insync.live;

import com.sun.jsfcl.xhtml.Jsp_Directive_Include;
import com.sun.rave.designtime.DesignBean;
import com.sun.rave.designtime.DesignProperty;
import com.sun.rave.insync.models.FacesModel;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.component.UICommand;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class LiveBean implements DesignBean {
    static final String HTML_NS = "http://java.sun.com/jsf/html";
    static final String JSP_NS = "http://java.sun.com/JSP/Page";

    final FacesModel model;
    final Element element;
    private final Object instance;
    private final Map properties = new HashMap();

    public LiveBean(FacesModel model, Element element) {
        this.model = model;
        this.element = element;
        this.instance = createInstance(element);
    }

    private static Object createInstance(Element e) {
        String name = e.getLocalName();
        if (JSP_NS.equals(e.getNamespaceURI()) && "directive.include".equals(name)) {
            return new Jsp_Directive_Include();
        }
        if (HTML_NS.equals(e.getNamespaceURI())) {
            try {
                return Class.forName("javax.faces.component.html.Html"
                    + Character.toUpperCase(name.charAt(0)) + name.substring(1))
                    .getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException ex) {
                return null;
            }
        }
        return null;
    }

    public String getInstanceName() {
        return element.hasAttribute("id") ? element.getAttribute("id") : null;
    }

    public BeanInfo getBeanInfo() {
        try {
            return instance == null ? null : Introspector.getBeanInfo(instance.getClass());
        } catch (IntrospectionException e) {
            return null;
        }
    }

    public Object getInstance() {
        return instance;
    }

    /** An attribute of the element; a command component always has its action */
    public DesignProperty getProperty(String name) {
        DesignProperty p = (DesignProperty)properties.get(name);
        if (p == null) {
            if (name.equals("action") && instance instanceof UICommand) {
                p = new MethodBindDesignProperty(this, name);
            } else if (element.hasAttribute(name)) {
                p = new LiveProperty(this, name);
            } else {
                // A name that is not written as an attribute gives null in this stub, except the
                // action of a command component, whereas the IDE's bean has a property for each
                // property in its bean info, set or not.
                return null;
            }
            properties.put(name, p);
        }
        return p;
    }

    private List children() {
        List list = new ArrayList();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                list.add((Element)n);
            }
        }
        return list;
    }

    public boolean isContainer() {
        return !children().isEmpty();
    }

    public int getChildBeanCount() {
        return children().size();
    }

    public DesignBean getChildBean(int index) {
        return model.getBean((Element)children().get(index));
    }

    public String toString() {
        return "LiveBean[" + element.getTagName() + "," + getInstanceName() + "]";
    }
}
