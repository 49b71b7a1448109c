/* Stand-in for the IDE's markup unit: the DOM of an XML file (navigation rules or an XML-syntax
 * JSP page), re-read when the file changed on disk and written back on flush. */
package com.sun.rave.insync.markup;

import com.sun.rave.insync.ParserAnnotation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.openide.ErrorManager;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.w3c.dom.Document;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class MarkupUnit {
    public enum State {
        CLEAN, MODIFIED, BUSTED;

        public boolean isBusted() {
            return this == BUSTED;
        }
    }

    private final FileObject file;
    private Document dom;
    private State state;
    private ParserAnnotation[] errors = new ParserAnnotation[0];
    /** The bytes last read or written */
    private byte[] text;

    public MarkupUnit(FileObject file) {
        this.file = file;
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(diskFile().toPath());
        } catch (IOException e) {
            bytes = new byte[0];
        }
        parse(bytes);
    }

    private File diskFile() {
        return FileUtil.toFile(file);
    }

    private void parse(byte[] bytes) {
        text = bytes;
        errors = new ParserAnnotation[0];
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler());
            dom = builder.parse(new ByteArrayInputStream(text));
            state = State.CLEAN;
        } catch (SAXParseException e) {
            dom = null;
            state = State.BUSTED;
            errors = new ParserAnnotation[] { new ParserAnnotation(e.getMessage(), e.getLineNumber()) };
        } catch (Exception e) {
            dom = null;
            state = State.BUSTED;
            errors = new ParserAnnotation[] { new ParserAnnotation(e.toString(), 0) };
        }
    }

    /** Re-read the file when it changed on disk; true if it did */
    public boolean sync() {
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(diskFile().toPath());
        } catch (IOException e) {
            return false;
        }
        if (Arrays.equals(text, bytes)) {
            return false;
        }
        parse(bytes);
        return true;
    }

    public State getState() {
        return state;
    }

    public ParserAnnotation[] getErrors() {
        return errors;
    }

    /** The DOM, null while the file is not well-formed */
    public Document getDom() {
        return dom;
    }

    public void setModified() {
        if (state == State.CLEAN) {
            state = State.MODIFIED;
        }
    }

    /** Write the DOM to the file if it was changed */
    public void flush() {
        if (state != State.MODIFIED) {
            return;
        }
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".getBytes("UTF-8"));
            t.transform(new DOMSource(dom), new StreamResult(out));
            text = out.toByteArray();
            Files.write(diskFile().toPath(), text);
            file.refresh();
            state = State.CLEAN;
        } catch (Exception e) {
            ErrorManager.getDefault().notify(e);
        }
    }

    /** The URL of the file, against which relative references resolve */
    public URL getBase() {
        return file.toURL();
    }
}
