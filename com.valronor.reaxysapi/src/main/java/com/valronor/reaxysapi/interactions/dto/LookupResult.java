/*
 * Mutable lookup result holding records as string-keyed maps plus the events raised. Both lists
 * start empty, and the getters return the live lists, so callers fill them directly.
 */
package com.valronor.reaxysapi.interactions.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LookupResult {

	private final List<Map<String, String>> dataRecords;
	private final List<LookupEvent> events;
	
	public LookupResult() {
		dataRecords = new ArrayList<>();
		events = new ArrayList<>();
	}
	
	public List<Map<String, String>> getDataRecords() {
		return this.dataRecords;
	}
	
	public List<LookupEvent> getEvents() {
		return this.events;
	}
	
}
