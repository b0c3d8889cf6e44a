/*
 * Severity values for a LookupEvent, declared from ERROR down to NONE.
 */
package com.valronor.reaxysapi.interactions.dto;

public enum EventLevel {
    ERROR,
    WARNING,
    INFO,
    DEBUG,
    NONE;

    private EventLevel() {
    }

}
