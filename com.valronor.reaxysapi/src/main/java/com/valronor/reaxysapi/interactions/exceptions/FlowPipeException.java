/*
 * Checked pipeline exception whose lookup event is always tagged with the FLOW component; callers
 * pass level, message and debug text.
 */
package com.valronor.reaxysapi.interactions.exceptions;

import com.valronor.reaxysapi.interactions.dto.EventComponent;
import com.valronor.reaxysapi.interactions.dto.EventLevel;

@SuppressWarnings("unused")
public class FlowPipeException extends GeneralPipeException {

    public FlowPipeException(EventLevel errorLevel, String message, String debug) {
        super(errorLevel, EventComponent.FLOW, message, debug);
    }

}
