/*
 * Stand-in for Android's native Expat parser behind android.util.Xml.parse, which Robolectric
 * lacks (ExpatParser has no native library there). This Robolectric shadow hands the parse to the
 * JDK's namespace-aware SAX parser, which reports qualified names with their prefixes as Expat
 * does. Registered in src/test/resources/robolectric.properties.
 */
package stubs;

import android.util.Xml;

import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Shadow of {@link Xml} whose reader-based parse runs on the JDK's SAX parser.
 */
@Implements(Xml.class)
public class ShadowXml {

    /**
     * Parses the document from the reader and feeds its events to the handler.
     */
    @Implementation
    protected static void parse(Reader in, ContentHandler contentHandler)
            throws IOException, SAXException {
        SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
        XMLReader reader;
        try {
            reader = factory.newSAXParser().getXMLReader();
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
        reader.setContentHandler(contentHandler);
        reader.parse(new InputSource(in));
    }
}
