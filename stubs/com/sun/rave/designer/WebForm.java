/* Stand-in for the IDE's visual designer form of a page: its model and its document. */
package com.sun.rave.designer;

import com.sun.rave.insync.models.FacesModel;
import com.sun.rave.text.Document;

public class WebForm {
    private final FacesModel model;

    WebForm(FacesModel model) {
        this.model = model;
    }

    public FacesModel getModel() {
        return model;
    }

    public Document getDocument() {
        return new Document(model.getMarkupUnit());
    }
}
