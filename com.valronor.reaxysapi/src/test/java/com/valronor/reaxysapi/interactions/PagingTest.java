/*
 * Checks that PipeReaxys.resolveItemsIntervals turns a start, an end and a page size into 1-based
 * inclusive pages that begin just after the start.
 */
package com.valronor.reaxysapi.interactions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** How result items and nested facts are split into retrieval pages. */
class PagingTest {

	@Test
	void itemsAreSplitIntoPagesAfterTheStartUpToTheEnd() {
		// 0 to 450 in pages of 200 gives two full pages and a last page of 50.
		assertEquals(List.of("1-200", "201-400", "401-450"), pages(PipeReaxys.resolveItemsIntervals(0, 450, 200)));
		assertEquals(List.of("301-400"), pages(PipeReaxys.resolveItemsIntervals(300, 400, 300)));
		// When the start equals the end, no pages are made.
		assertEquals(List.of(), pages(PipeReaxys.resolveItemsIntervals(300, 300, 300)));
	}

	private static List<String> pages(final List<int[]> intervals) {
		return intervals.stream().map(interval -> interval[0] + "-" + interval[1]).toList();
	}
}
