/*
 * Abstract checked exception that carries a LookupEvent built from level, origin component,
 * message and debug text. The Throwable itself gets no message or cause, so details are read
 * through getLookupEvent.
 */
package com.valronor.reaxysapi.interactions.exceptions;

import com.valronor.reaxysapi.interactions.dto.EventComponent;
import com.valronor.reaxysapi.interactions.dto.EventLevel;
import com.valronor.reaxysapi.interactions.dto.LookupEvent;

public abstract class GeneralPipeException extends Exception {

    /**
     * Created once in the constructor and never replaced.
     */
    private final LookupEvent lookupEvent;

    @SuppressWarnings("SameParameterValue")
    public GeneralPipeException(EventLevel errorLevel, EventComponent origin, String message, String debug) {
        super();
        lookupEvent = new LookupEvent(errorLevel, origin, message, debug);
    }

    public LookupEvent getLookupEvent() {
        return lookupEvent;
    }



}
