package com.sun.rave.navigation;

import com.sun.rave.insync.ModelSet;

import org.openide.modules.ModuleInstall;

/** Registers the navigation document model factory when the module is restored.
 *
 */
public class ModuleInstaller extends ModuleInstall {
    
    public void restored() {
        // Runs on every restore so the model set can create navigation documents.
        ModelSet.registerFactory(new Document.Factory());
    }
    
    public void uninstalled() {
    }
}
