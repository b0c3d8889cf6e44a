/*
 * Immutable record of one thing reported during a lookup: its severity, the component it came
 * from, a message and optional debug text. All fields are final and are set only by the two
 * constructors.
 */
package com.valronor.reaxysapi.interactions.dto;

public class LookupEvent {

    private final EventLevel errorLevel;
    private final EventComponent origin;
    private final String message;
    private final String debug;

    /**
     * Leaves debug null, so callers of getDebug must allow for a missing debug text.
     */
    public LookupEvent(EventLevel errorLevel, EventComponent origin, String message) {
        this.errorLevel = errorLevel;
        this.origin = origin;
        this.message = message;
        this.debug = null;
    }

    public LookupEvent(EventLevel errorLevel, EventComponent origin, String message, String debug) {
        
        this.errorLevel = errorLevel;
        this.origin = origin;
        this.message = message;
        this.debug = debug;
    }
    
    public EventComponent getOrigin() {
        return this.origin;
    }
    
    public String getMessage() {
        return this.message;
    }
    
    public String getDebug() {
        return this.debug;
    }

    public EventLevel getErrorLevel() {
        return this.errorLevel;
    }
    
}
