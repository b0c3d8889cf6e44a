/*
 * Checked pipeline exception whose lookup event is always tagged with the API_SESSION component;
 * callers pass level, message and debug text.
 */
package com.valronor.reaxysapi.interactions.exceptions;

import com.valronor.reaxysapi.interactions.dto.EventComponent;
import com.valronor.reaxysapi.interactions.dto.EventLevel;

@SuppressWarnings("unused")
public class SessionLostPipeException extends GeneralPipeException {

    public SessionLostPipeException(EventLevel errorLevel, String message, String debug) {
        super(errorLevel, EventComponent.API_SESSION, message, debug);
    }

}
