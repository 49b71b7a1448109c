/* Stand-in for the IDE's set of the source models of a project. */
package com.sun.rave.insync;

import com.sun.rave.project.model.WebAppProject;

import java.util.ArrayList;
import java.util.List;

public class ModelSet {
    protected static final List factories = new ArrayList();

    protected final WebAppProject project;

    protected ModelSet(WebAppProject project) {
        this.project = project;
    }

    public static synchronized void registerFactory(Model.Factory factory) {
        factories.add(factory);
    }

    public WebAppProject getProject() {
        return project;
    }
}
