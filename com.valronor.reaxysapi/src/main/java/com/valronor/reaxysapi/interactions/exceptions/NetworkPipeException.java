/*
 * Checked pipeline exception whose lookup event is always tagged with the NETWORK component;
 * callers pass level, message and debug text.
 */
package com.valronor.reaxysapi.interactions.exceptions;

import com.valronor.reaxysapi.interactions.dto.EventComponent;
import com.valronor.reaxysapi.interactions.dto.EventLevel;

@SuppressWarnings("unused")
public class NetworkPipeException extends GeneralPipeException {

    public NetworkPipeException(EventLevel errorLevel, String message, String debug) {
        super(errorLevel, EventComponent.NETWORK, message, debug);
    }

}
