/*
 * Tracks one Reaxys fetching run: the session id, settings fixed at construction, a buffer of
 * events for the caller, and a queue of ApiQuery steps walked by a ListIterator. Queries can be
 * appended, or spliced in right after the current position, while the walk goes on. Check
 * isReadyToProcessQuery before getQuery. After a failure, fallbackToRetryPolicy rewinds to the
 * failed query or skips it, and routes getQuery through a delay until discardRetryPolicy is
 * called.
 */
package com.valronor.reaxysapi.interactions;

import com.valronor.reaxysapi.ReaxysParameters;
import com.valronor.reaxysapi.interactions.dto.Context;
import com.valronor.reaxysapi.interactions.dto.EventComponent;
import com.valronor.reaxysapi.interactions.dto.EventLevel;
import com.valronor.reaxysapi.interactions.dto.LookupEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.TimeUnit;

/**
 * Holds all the information on the state of the API Reaxys components.
 */
public class FetchingState {
	/**
	 * Set to true by the failed-state constructor, or by the retry policy once too many attempts
	 * have been made overall; isReadyToProcessQuery then refuses every query.
	 */
	private boolean closed = false;
	private final ReaxysParameters input;
	private  String sessionId;
	public final Context context;
	public final String outputFact;
	public final String molfileFormat;//TODO move inside ReaxysParameter of this system
	public final boolean shouldOmitCitations;
	public final boolean fetchDependentFacts;

	public final int maxResults;
	/**
	 * Fixed to a single space, while the two deeper delimiters come from the constructor.
	 */
	public final String lvl0NestingCorrelatedValuesDelimiter = " ";
	public final String lvl1NestingCorrelatedValuesDelimiter;
	public final String lvl2NestingCorrelatedValuesDelimiter;
	public final String inputFactAsQueryColumnAlias;
	private final List<LookupEvent> eventBuffer = new ArrayList<LookupEvent>();
	
	private final LinkedList<ApiQuery> iteratedQueries; // holds all queries in the pipe and all the stuff inserted
	/**
	 * Cursor into iteratedQueries. It must be recreated after any change to the list made outside
	 * it, because a ListIterator throws ConcurrentModificationException once its list is modified
	 * behind its back.
	 */
	private ListIterator<ApiQuery> iterator;
	/**
	 * Stays null until the first failure; while it is set, getQuery goes through it instead of the
	 * plain iterator.
	 */
	private RetryPolicy retryPolicy = null;
	
	public FetchingState(ReaxysParameters currentInput, int maxResults,
			String confUfFactsDelimiter, String confUfRecordsDelimiter, boolean shouldOmitCitations,
			String inputFactAsQueryColumnAlias, String outputFact, String molfileFormat, Context context,
			boolean fetchDependentFacts) {
		this.input = currentInput;
		this.maxResults = maxResults; 
		this.sessionId = null;
		this.iteratedQueries = new LinkedList<>();
		this.iterator = this.iteratedQueries.listIterator();
		this.lvl1NestingCorrelatedValuesDelimiter = confUfFactsDelimiter;
		this.lvl2NestingCorrelatedValuesDelimiter = confUfRecordsDelimiter;
		this.shouldOmitCitations = shouldOmitCitations;
		this.inputFactAsQueryColumnAlias = inputFactAsQueryColumnAlias;
		this.outputFact = outputFact; //TODO validate fact!
		this.molfileFormat = molfileFormat;
		this.context = context;
		this.fetchDependentFacts = fetchDependentFacts;
	}
	
	/**
	 * Starts closed with null input, so isReadyToProcessQuery always fails with an error event.
	 * The credential getters would throw here.
	 */
	private FetchingState() {
		this.input = null;
		this.maxResults = 0;
		this.iteratedQueries = new LinkedList<>();
		this.iterator = this.iteratedQueries.listIterator();
		this.lvl1NestingCorrelatedValuesDelimiter = null;
		this.lvl2NestingCorrelatedValuesDelimiter = null;
		this.shouldOmitCitations = false;
		this.inputFactAsQueryColumnAlias = null;
		this.outputFact = null;
		this.molfileFormat = null;
		this.context = null;
		fetchDependentFacts = false;
		this.closed = true;
	}

	public static FetchingState initFailedState() {
		return new FetchingState();
	}
	
	/**
	 * The closed check comes first, so a closed state that still has queries reports the error,
	 * not completion; both false outcomes leave an event in the buffer.
	 */
	boolean isReadyToProcessQuery() {
		if (isClosed()){
			putEventToBuffer(new LookupEvent(EventLevel.ERROR, EventComponent.FLOW,
					"Reaxys session was closed. Please reinitialize the Reaxys component."));
			return false;
		} else if (!hasMoreQueries()) {
			putEventToBuffer(new LookupEvent(EventLevel.INFO, EventComponent.FLOW,
					"Reaxys component has processed all the input entries."));
			return false;
		} else {
			return true;
		}	
	}

	boolean isClosed() {
		return closed;
	}

	void setClosed(boolean closed) {
		this.closed = closed;
	}

	public ReaxysParameters getInput() {
		return input;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String id) {
		this.sessionId = id;
		
	}
	public void putEventToBuffer(LookupEvent event){
		if (event != null) this.eventBuffer.add(event);
	}

	public List<LookupEvent> flushEventBuffer(){
		// The events are copied before the buffer is cleared, so the returned list does not change
		// when new events arrive.
		List<LookupEvent> result = new ArrayList<>(eventBuffer);
		this.eventBuffer.clear();
		return result;
	}

	public String getApiKey() {
		return input.GetReaxysApiKey();
	}

	public String getReaxysUsername() {
		return this.input.GetUsername();
	}

	public String getReaxysPassword() {
		return this.input.GetPassword();
	}

	public void insertQueriesToQueueTail(Collection<ApiQuery> queries) {
		if (queries == null || queries.isEmpty()) return;
		// Saves the cursor index and rebuilds the iterator at the same index after addAll;
		// appending does not shift earlier elements. Example: with [A,B] and A already taken, the
		// index is 1, so after appending [C,D] next() still returns B.
		int index = this.iterator.nextIndex();
		this.iteratedQueries.addAll(queries);
		this.iterator = this.iteratedQueries.listIterator(index);
	}
	
	public void insertQueriesAfterCurrentQueuePosition(Collection<ApiQuery> queries) {
		if (queries == null || queries.isEmpty()) return;
		LinkedList<ApiQuery> buffer = new LinkedList<>(queries); 
		// ListIterator.add inserts before the cursor and moves past it, so previous() steps back.
		// Adding in reverse keeps the given order: for [X,Y] before B, next() returns X, then Y,
		// then B.
		Iterator<ApiQuery> i = buffer.descendingIterator();
		while (i.hasNext()) {
			this.iterator.add(i.next());
			this.iterator.previous();
		}
	}

	public ApiQuery getQuery() {
		if (retryPolicy != null) {
			return this.retryPolicy.getQueryAffectedByRetryPolicy();
		}else {
			// Throws NoSuchElementException when the queue is exhausted, so check hasMoreQueries
			// first.
			return this.iterator.next();
		}
	}

	public boolean hasMoreQueries() {
		return this.iterator.hasNext();
	}

	public void fallbackToRetryPolicy() {
		if (this.retryPolicy == null) {
			// The policy, with 3 resubmissions per query, a 30 s delay and 9 attempts overall, is
			// reused until discardRetryPolicy, so its counters build up across failures.
			this.retryPolicy = new RetryPolicy(3, 30, 9);
		}
		this.retryPolicy.triggerRetry();
	}
	
	public void discardRetryPolicy() {
		this.retryPolicy = null;
	}

	
	private class RetryPolicy {
		/**
		 * Number of attempt to send the same query in a row
		 */
		private final int attemptsForSameQuery;
		private int currentQueryAttempt = 0;
		private int overallAttempt = 0;
		private final int retryDelayInSeconds;
		private long delayStart;
		/**
		 * Total number of attempts before the component is closed.
		 */
		private final int attemptsBeforeGivinigUp;
		
		public RetryPolicy(int attemptsForSameQuery, int retryDelayInSeconds,
				int attemptsBeforeGivinigUp) {
			this.attemptsForSameQuery = attemptsForSameQuery;
			this.retryDelayInSeconds = retryDelayInSeconds;
			this.attemptsBeforeGivinigUp = attemptsBeforeGivinigUp;
		}
		
		public void triggerRetry() {
			this.currentQueryAttempt++;
			this.overallAttempt++;
			
			if (currentQueryAttempt <= this.attemptsForSameQuery) {
				putEventToBuffer(new LookupEvent(EventLevel.WARNING, EventComponent.FLOW, "Resubmitting request."));
				// Steps the cursor back over the failed query so it is returned again. Example:
				// failures 1 to 3 resubmit it, and the 4th skips it.
				iterator.previous();
			}else {
				putEventToBuffer(new LookupEvent(EventLevel.WARNING, EventComponent.FLOW, "Max numbers of retries on one query exceeded. Skipping request."));
				// Restarting at 0 leaves the next query the same resubmissions before it is skipped.
				this.currentQueryAttempt = 0;
			}
			// The 10th failure without a discard closes the state and starts no new delay.
			if (overallAttempt > this.attemptsBeforeGivinigUp) {
				putEventToBuffer(new LookupEvent(EventLevel.ERROR, EventComponent.FLOW, "Aborting Reaxys component operations."));
				setClosed(true);
			}else {
				this.delayStart = System.currentTimeMillis();
			}
		}
		
		public ApiQuery getQueryAffectedByRetryPolicy() {
			// Each call within 30 s of delayStart returns a fresh DelayStubApiQuery, which waits
			// about a second and aborts, so the pipe spins gently until the delay ends.
			if (System.currentTimeMillis() < this.delayStart + TimeUnit.SECONDS.toMillis(this.retryDelayInSeconds)) {
				return new DelayStubApiQuery();
			}else {
				if (hasMoreQueries()) {
					return iterator.next();
				} else {
					// Avoids calling next() on an exhausted iterator when a retry skipped the last
					// query.
					return new TerminatingSequenceStubApiQuery();
				}
			}
		}
	}
}
