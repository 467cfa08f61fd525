// Stand-in for the maker's mapper library: reads an XPF file, an XML document whose root is <xpf>,
// with the JDK's XML parser.
package com.orion.mapper.rimu.xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.helpers.DefaultHandler;

import com.orion.mapper.rimu.Rimu;

public class XMLParserFile {

    /**
     * @param length how many bytes to read, or -1 for all
     * @return false when the stream holds no XPF file
     */
    public boolean LoadFile(InputStream inputStream, int length) {
        try {
            byte[] bytes = Rimu.read(inputStream, length);
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler());
            return "xpf".equals(builder.parse(new ByteArrayInputStream(bytes)).getDocumentElement().getNodeName());
        } catch (Exception e) {
            return false;
        }
    }
}
