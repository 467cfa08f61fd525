// Stand-in for the maker's XML-definition library: reads an XML Schema, or a zip archive of schemas,
// with the JDK's XML parser and java.util.zip, and lists the schema's global elements (the roots a
// message may have).
package com.orionhealth.symphonia.xml.xpf;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

public class XPFDefinition {

    /** A global element of the schema. */
    public static final class Document {
        private final String name;

        Document(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private final List<Document> documents = new ArrayList<Document>();

    public void load(InputStream inputStream, boolean ignored) throws IOException {
        InputStream in = new BufferedInputStream(inputStream);
        in.mark(2);
        boolean zipped = in.read() == 'P' && in.read() == 'K';
        in.reset();
        if (!zipped) {
            loadSchema(readAll(in));
            return;
        }
        ZipInputStream zip = new ZipInputStream(in);
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
            if (!entry.isDirectory()) {
                loadSchema(readAll(zip));
            }
        }
        if (documents.isEmpty()) {
            throw new IOException("The archive holds no schema that declares an element.");
        }
    }

    private void loadSchema(byte[] schema) throws IOException {
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler());
            root = builder.parse(new ByteArrayInputStream(schema)).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("The definition is not well-formed XML: " + e.getMessage(), e);
        }
        if (!XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(root.getNamespaceURI()) || !"schema".equals(root.getLocalName())) {
            throw new IOException("The definition is not an XML Schema.");
        }
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(node.getNamespaceURI())
                    && "element".equals(node.getLocalName())) {
                documents.add(new Document(((Element) node).getAttribute("name")));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public int getDocumentCount() {
        return documents.size();
    }

    public Document getDocumentAt(int index) {
        return documents.get(index);
    }
}
