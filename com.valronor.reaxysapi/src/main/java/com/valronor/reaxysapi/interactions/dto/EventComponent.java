/*
 * Subsystems that can be named as the origin of a LookupEvent.
 */
package com.valronor.reaxysapi.interactions.dto;

public enum EventComponent {
    NETWORK,
    INTERNAL,
    FLOW,
    API_SESSION,
    QUERY;

    private EventComponent() {
    
    }
    
}
