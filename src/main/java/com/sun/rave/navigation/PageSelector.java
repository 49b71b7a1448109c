package com.sun.rave.navigation;

import java.beans.PropertyEditorSupport;

import org.openide.explorer.propertysheet.ExPropertyEditor;
import org.openide.explorer.propertysheet.PropertyEnv;

/** Property editor offering the web pages of the navigation document as choices */
public class PageSelector extends PropertyEditorSupport implements ExPropertyEditor {

  /**
   * Must equal the key LinkNode passes to setValue for the from-view and to-view properties.
   */
  static final String PROPERTY_NAVDOC = "navdoc";        

  private Document navdoc;

  public String getJavaInitializationString() {
    return getAsText();
  }
              
  /**
   * Requires attachEnv to have found a Document; otherwise navdoc is null.
   */
  public String[] getTags() {
      // The web pages of this web application
      return navdoc.getWebPages();
  }

  public void attachEnv(PropertyEnv propertyEnv) {
    Object p = propertyEnv.getFeatureDescriptor().getValue(PROPERTY_NAVDOC);
    // Any other value leaves the previously attached document in place.
    if (p instanceof Document) {
      navdoc = (Document)p;
    }
  }
}
