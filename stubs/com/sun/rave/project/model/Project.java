/* Stand-in for the IDE's project: a folder whose properties are kept in project.properties. */
package com.sun.rave.project.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.openide.ErrorManager;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;

public class Project {
    protected final FileObject dir;
    private final Properties props = new Properties();

    protected Project(FileObject dir) {
        this.dir = dir;
        File file = propertiesFile();
        if (file.exists()) {
            try {
                InputStream in = new FileInputStream(file);
                try {
                    props.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                ErrorManager.getDefault().notify(e);
            }
        }
    }

    private File propertiesFile() {
        return new File(FileUtil.toFile(dir), "project.properties");
    }

    public FileObject getProjectDirectory() {
        return dir;
    }

    public String getProperty(String key) {
        return props.getProperty(key);
    }

    public void setProperty(String key, String value) {
        props.setProperty(key, value);
        try {
            OutputStream out = new FileOutputStream(propertiesFile());
            try {
                props.store(out, null);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            ErrorManager.getDefault().notify(e);
        }
    }
}
