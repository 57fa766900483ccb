/*
 * Wraps the JVM's default SAX factory with namespace awareness switched on and passes every parser
 * and feature call through to it, so every parser it makes is namespace-aware.
 */
package com.renmenia.followchannel;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * The JVM's SAX parser, namespace-aware as Android's is, so that the SVG library reads the raw
 * SVG resources under Robolectric. Named by surefire's javax.xml.parsers.SAXParserFactory.
 */
public class NamespaceAwareSaxParserFactory extends SAXParserFactory {
    /**
     * newDefaultInstance skips the configured factory lookup, so this class, once named as the
     * factory, does not create itself again.
     */
    private final SAXParserFactory factory = SAXParserFactory.newDefaultInstance();

    public NamespaceAwareSaxParserFactory() {
        factory.setNamespaceAware(true);
    }

    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        return factory.newSAXParser();
    }

    @Override
    public void setFeature(String name, boolean value)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        factory.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        return factory.getFeature(name);
    }
}
