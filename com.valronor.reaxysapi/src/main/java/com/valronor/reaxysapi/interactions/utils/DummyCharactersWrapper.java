/*
 * Presents the wrapped characters event with its text taken away. getData is empty and
 * writeAsEncodedUnicode writes nothing, while getEventType and getLocation still come from the
 * wrapped event, so position reports point at the original text. Every other query answers as a
 * characters event, whatever the wrapped event is.
 */
package com.valronor.reaxysapi.interactions.utils;

import java.io.Writer;

import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;

/**
 * A characters event with no text, standing in for the wrapped one. Added to an XMLEventWriter it
 * closes a pending start tag and writes nothing, so the caller can then write the text itself.
 */
public class DummyCharactersWrapper implements Characters {

    /**
     * Read only by getEventType and getLocation. Its text is never read through this wrapper.
     */
    private final Characters wrapped;

    public DummyCharactersWrapper(final Characters wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public String getData() {
        // Empty, so code that copies this event's data into output copies no characters.
        return "";
    }

    @Override
    public boolean isWhiteSpace() {
        // True agrees with the empty data, since a string with no characters holds nothing but
        // whitespace.
        return true;
    }

    @Override
    public boolean isCData() {
        return false;
    }

    @Override
    public boolean isIgnorableWhiteSpace() {
        return false;
    }

    @Override
    public int getEventType() {
        // Delegated rather than fixed, so the type code is the wrapped event's own, which for a
        // Characters event may be CHARACTERS, CDATA or SPACE.
        return wrapped.getEventType();
    }

    @Override
    public Location getLocation() {
        return wrapped.getLocation();
    }

    @Override
    public boolean isStartElement() {
        return false;
    }

    @Override
    public boolean isAttribute() {
        return false;
    }

    @Override
    public boolean isNamespace() {
        return false;
    }

    @Override
    public boolean isEndElement() {
        return false;
    }

    @Override
    public boolean isEntityReference() {
        return false;
    }

    @Override
    public boolean isProcessingInstruction() {
        return false;
    }

    @Override
    public boolean isCharacters() {
        return true;
    }

    @Override
    public boolean isStartDocument() {
        return false;
    }

    @Override
    public boolean isEndDocument() {
        return false;
    }

    @Override
    public StartElement asStartElement() {
        // Fails the way a bad cast would, matching isStartElement returning false.
        throw new ClassCastException("Characters event is not a start element");
    }

    @Override
    public EndElement asEndElement() {
        throw new ClassCastException("Characters event is not an end element");
    }

    @Override
    public Characters asCharacters() {
        // Returns this and not the wrapped event, so callers that go through asCharacters still
        // see the emptied data.
        return this;
    }

    @Override
    public QName getSchemaType() {
        return null;
    }

    @Override
    public void writeAsEncodedUnicode(final Writer writer) {
        // no text
    }
}
