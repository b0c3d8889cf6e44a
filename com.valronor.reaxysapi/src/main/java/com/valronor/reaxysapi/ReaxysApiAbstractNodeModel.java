/*
 * Runs a Reaxys lookup for every non-empty value in one chosen input column and writes one output
 * row per returned record. execute reads the column values and splits them into chunks. For each
 * chunk it builds request parameters through the subclass's createPipeInput, then drives a
 * PipeReaxys by offering queries one at a time and pulling results until the pipe reports it is
 * closed. Each batch of results has its events logged by logErrors and its records turned into
 * rows by outputResults, which shares a running row counter with execute. Subclasses supply the
 * configuration, the settings models and the parameters, and saving, loading and validating
 * settings all walk the same model list.
 */
package com.valronor.reaxysapi;

import com.valronor.reaxysapi.interactions.PipeReaxys;
import com.valronor.reaxysapi.interactions.dto.EventLevel;
import com.valronor.reaxysapi.interactions.dto.LookupEvent;
import com.valronor.reaxysapi.interactions.dto.LookupResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.defaultnodesettings.SettingsModel;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.defaultnodesettings.SettingsModelStringArray;

/**
 * This is the model implementation of ReaxysApi. Elsevier Reaxys API KNIME
 * Extension
 * 
 */
public abstract class ReaxysApiAbstractNodeModel extends NodeModel {

	/**
	 * Constructor for the node model. The node is configured for one in- and
	 * outport.
	 */
	protected ReaxysApiAbstractNodeModel() {
		super(1, 1);
	}

	/**
	 * Three minutes (3 × 60 × 1000 = 180000 ms); subclasses pass it into ReaxysParameters as the
	 * connection timeout.
	 */
	final static int API_CONNECTION_TIMEOUT_MS = 3 * 60 * 1000;
	/**
	 * Passed into ReaxysParameters next to the timeout; as a compile-time constant it is the same
	 * for every node.
	 */
	final static boolean API_COMMS_DEBUG = false;
	/**
	 * The key the nodes' password settings are encrypted with when they are saved.
	 */
	final static String PASSWORD_ENCRYPTION_KEY = "com.valronor.reaxysapi.password";

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec)
			throws Exception {
		// Wall-clock start, used only for the total-time info log at the end.
		final long startGlobal = System.currentTimeMillis();
		long pipeReaxysOnlyGlobalTime = 0;
		// input
		List<String> inputData = new ArrayList<String>();
		BufferedDataTable bfdIn = inData[0];
		// execute reads this model's value as the name of the input column.
		final String columnName = getInputDataTypeModel().getStringValue();
		// Stays 0 if the name matches no column, so the first column is read in that case.
		int inputColNumber = 0;

		String[] candidateData = bfdIn.getDataTableSpec().getColumnNames();
		// With no column name, the else branch logs a warning and returns an empty table with an
		// empty spec.
		if (!ReaxysConfiguration.IsStringNullOrEmpty(columnName) && candidateData != null) {
			for (int col = 0; col < candidateData.length; col++) {
				if (columnName.equals(candidateData[col])) {
					inputColNumber = col;
					break;
				}
			}

			for (DataRow dtr : bfdIn) {
				// Every cell is read through toString, so any column type works; values that print
				// as empty or as "?", the text of a missing cell, are not queried.
				final String val = dtr.getCell(inputColNumber).toString();
				if (!ReaxysConfiguration.IsStringNullOrEmpty(val) && !val.equals("?")) {
					inputData.add(val);
				}

			}
			final String context = getReaxysNodeConfiguration().GetContext();
			// Only the first selected output fact is used, and its displayed properties become the
			// result columns.
			final String displayFactName = getOutputDataModel().getStringArrayValue()[0];
			// A LinkedHashMap keeps insertion order, so the header loop below and the cell loop in
			// outputResults visit the properties in the same order and each value lands under its
			// own header.
			final LinkedHashMap<String, String> propertiesDisplayToInternalEquiv = getReaxysNodeConfiguration().GetDisplayPropertyNamesToInternalNameEquivalenceOfOneFact(displayFactName,
					getReaxysNodeConfiguration().GetPropertiesOfAFactToDisplay(displayFactName));
			// For a fact with 3 displayed properties this gives 5 columns: query, identifier, then
			// the 3 properties.
			final int columnsCount = 2 + propertiesDisplayToInternalEquiv.size();// first
																		// size+2
																		// columns
																		// will
																		// be
																		// the
																		// submitted
																		// queries+ the requested infos + ReaxysID
			// prepare the output error spec
			final DataColumnSpec[] allColSpecs = new DataColumnSpec[columnsCount];

			final String queryDisplayColumnName = getInputDataModel().getStringArrayValue()[0];// correlate the query name with the column name
			final String idDisplayColumnName = getReaxysNodeConfiguration().GetContextIdentificationDisplayColumnName(context);

			final String idInternalName = getReaxysNodeConfiguration().GetContextIdentificationInternalName(context);

			allColSpecs[0] = new DataColumnSpecCreator("Query: " + queryDisplayColumnName, StringCell.TYPE).createSpec();
			allColSpecs[1] = new DataColumnSpecCreator("Instance identifier: " + idDisplayColumnName, StringCell.TYPE).createSpec();
			// Starts at 1 so the pre-increment fills indices 2 onwards, after the two fixed
			// columns.
			int i = 1;
			for (final java.util.Map.Entry<String, String> entry : propertiesDisplayToInternalEquiv.entrySet()) {
				allColSpecs[++i] = new DataColumnSpecCreator(entry.getKey(), StringCell.TYPE).createSpec();
			}
			final DataTableSpec outputSpec = new DataTableSpec(allColSpecs);
			final BufferedDataContainer container = exec.createDataContainer(outputSpec);
			// Each chunk gets its own parameters and PipeReaxys session, and the number of chunks
			// is the denominator of the progress fraction.
			final List<List<String>> inputDataChunks = ReaxysConfiguration.chopped(inputData, getReaxysNodeConfiguration().GetChunkSize());
			int processedChunkCount = 0;
			final int chunksCount = inputDataChunks.size();
			int rowCount = 0;
			for (final List<String> oneChunk : inputDataChunks) {
				processedChunkCount++;
				// The queries actually sent are read back from rxParams.GetInputQueryList, not
				// taken from oneChunk.
				final ReaxysParameters rxParams = createPipeInput(oneChunk);
				final PipeReaxys pipeRx = new PipeReaxys(NoOpProxyDefinition.getInstance(), rxParams);
				// the query value of each record is stored under the internal input data type name followed by "_"

				final String queryInternalName = new StringBuilder(String.valueOf(rxParams.GetInternalInputDataType())).append("_").toString();
				final long startOneChunk = System.currentTimeMillis();
				ListIterator<String> queryIterator = rxParams.GetInputQueryList().listIterator();
				// A query is fed only when the pipe has none pending, so queries go out one by
				// one; after the last one the session is closed, and continue re-checks
				// isPipeClosed, which ends the loop.
				while (!pipeRx.isPipeClosed()) {
					if (!pipeRx.hasMoreQueries()) {
						if (queryIterator.hasNext()) {
							
							pipeRx.offerQueries(Collections.singletonList(queryIterator.next()));
							// After next(), nextIndex equals the number of queries offered so far
							// in this chunk.
							exec.setProgress(calculateCompletion(queryIterator.nextIndex(), rxParams.GetInputQueryList().size(), processedChunkCount, chunksCount));

						} else {
							pipeRx.sessionClose();
							continue;
						}
					}

					try {
						// rowCount goes into outputResults and comes back from it, so row keys
						// stay unique across lookups and chunks.
						final LookupResult serverResponse = pipeRx.pipeLookup();

						logErrors(serverResponse.getEvents());
						rowCount = outputResults(exec, propertiesDisplayToInternalEquiv, columnsCount, idInternalName, container, rowCount, pipeRx, queryInternalName, serverResponse.getDataRecords());
						// The session is closed before a failure or the cancellation is rethrown,
						// so a failed or cancelled run never leaves it open.
						exec.checkCanceled();
					} catch (Exception e) {
						pipeRx.sessionClose();
						throw e;
					}
				}

				final long endedOneChunk = System.currentTimeMillis();
				// Integer division truncates, so a chunk lasting 2.9 s adds 2 and a chunk under
				// one second adds 0.
				pipeReaxysOnlyGlobalTime = pipeReaxysOnlyGlobalTime + ((endedOneChunk - startOneChunk) / 1000);

				// Index 0 makes calculateCompletion count the current chunk as finished; for
				// example, chunk 2 of 4 reports 0.5.
				exec.setProgress(calculateCompletion(0, getReaxysNodeConfiguration().GetChunkSize(), processedChunkCount, chunksCount), new StringBuilder("Processed the chunk ").append(processedChunkCount).toString());

			}
			// The container must be closed before getTable can return the finished table.
			container.close();
			final BufferedDataTable out = container.getTable();

			final long endGlobal = System.currentTimeMillis();
			getLogger().info("The Reaxys API KNIME node total execution time in seconds is: " + ((endGlobal - startGlobal) / 1000));
			getLogger().info("The pipe Reaxys only execution time in seconds is: " + (pipeReaxysOnlyGlobalTime));
			return new BufferedDataTable[] { out };
		} else {
			getLogger().warn("Was unable to determine the Input Data Column. Please specify it in the Query menu.");
			final BufferedDataContainer emptyContainer = exec.createDataContainer(new DataTableSpec());
			emptyContainer.close();
			return new BufferedDataTable[] { emptyContainer.getTable() };
		}
	}

	/**
	 * Example: for chunk 2 of 4, with next index 3 in a chunk of 10, the result is (2 - 1 + 0.3) /
	 * 4 = 0.325.
	 */
	private double calculateCompletion(final int nextChunkIndex, final int chunkSize, final int currentChunkNumber, final int chunksCount) {
		/*
		 * completed chunks plus the completed fraction of the current chunk,
		 * divided by the number of chunks; index 0 counts as a finished chunk
		 */
		double inChunckPercentage = 1D;
		if (nextChunkIndex != 0) {
			inChunckPercentage = (double) nextChunkIndex / chunkSize;
		}
		return (currentChunkNumber - 1 + inChunckPercentage) / chunksCount;
	}

	/**
	 * Adds one row per record map and returns the last row number used; the caller must keep the
	 * returned value because the int parameter is a copy. A key that a record lacks gives an empty
	 * string cell, not a missing cell.
	 */
	private int outputResults(final ExecutionContext exec, final LinkedHashMap<String, String> propertiesDisplayToInternalEquiv, final int columnsCount, final String idInternalName,
			final BufferedDataContainer container, int rowCount, final PipeReaxys pipeRx, final String queryInternalName, final List<Map<String, String>> serverResponse) throws CanceledExecutionException {

		for (final Map<String, String> oneResult : serverResponse) {
			rowCount++;
			// Keys run "Row 1", "Row 2" and so on across all chunks of one execution.
			final RowKey key = new RowKey("Row " + rowCount);
			final DataCell[] cells = new DataCell[columnsCount];
			cells[0] = oneResult.containsKey(queryInternalName) ? new StringCell(oneResult.get(queryInternalName)) : new StringCell("");// display
																								// column
																								// 1:
																								// the
																								// query
																								// value
																								// name
																								// (to
																								// be
																								// able
																								// to
																								// identify
																								// each
																								// record's
																								// associated
																								// query)
			cells[1] = oneResult.containsKey(idInternalName) ? new StringCell(oneResult.get(idInternalName)) : new StringCell("");// display
																								// column
																								// 2:
																								// the
																								// context
																								// ID
																								// information
			int k = 1;
			for (final Map.Entry<String, String> entry : propertiesDisplayToInternalEquiv.entrySet()) {
				cells[++k] = oneResult.containsKey(entry.getValue()) ? new StringCell(oneResult.get(entry.getValue())) : new StringCell("");// display
																																					// columns
																																					// 3-
																																					// +columnsCount:
																																					// the
																																					// actual
																																					// requested
																																					// results
			}

			final DataRow row = new DefaultRow(key, cells);
			container.addRowToTable(row);
		}

		return rowCount;

	}

	/**
	 * Each event is logged at the logger level matching its error level as "origin: message"; any
	 * non-blank debug text is also logged at debug level, whatever the event's level.
	 */
	private void logErrors(final List<LookupEvent> errors) {
		// handle errors
		for (Iterator<LookupEvent> iterator = errors.iterator(); iterator.hasNext();) {

			final LookupEvent event = iterator.next();
			switch (event.getErrorLevel()) {
			case ERROR:
				getLogger().error(new StringBuilder(String.valueOf(event.getOrigin().toString())).append(": ").append(event.getMessage()).toString());
				break;
			case WARNING:
				getLogger().warn(new StringBuilder(String.valueOf(event.getOrigin().toString())).append(": ").append(event.getMessage()).toString());
				break;
			case INFO:
				getLogger().info(new StringBuilder(String.valueOf(event.getOrigin().toString())).append(": ").append(event.getMessage()).toString());
				break;
			case DEBUG:
				getLogger().debug(new StringBuilder(String.valueOf(event.getOrigin().toString())).append(": ").append(event.getMessage()).toString());
				break;
			default:
				// case NONE: drop
				break;
			}
			if (StringUtils.isNotBlank(event.getDebug())) {
				getLogger().debug(event.getDebug());
			}
		}
	}

	@Override
	protected void reset() {
		// Code executed on reset.
		// nothing...
	}

	/**
	 * A null spec tells KNIME the output columns are unknown until execute, since they depend on
	 * the chosen fact.
	 */
	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
		// nothing to do here
		return new DataTableSpec[1];
	}

	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		// Saving, validating and loading all walk getAllSettingsModelFields, so a model left out
		// of that list is never persisted.
		for (SettingsModel m : getAllSettingsModelFields()) {
			m.saveSettingsTo(settings);
		}
	}

	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
		for (SettingsModel m : getAllSettingsModelFields()) {
			m.loadSettingsFrom(settings);
		}

	}

	@Override
	protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
		for (SettingsModel m : getAllSettingsModelFields()) {
			m.validateSettings(settings);
		}
	}

	@Override
	protected void loadInternals(final File internDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
	}

	@Override
	protected void saveInternals(final File internDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
	}

	/**
	 * Called once per chunk with that chunk's values to build the parameters for one PipeReaxys
	 * session.
	 */
	protected abstract ReaxysParameters createPipeInput(final List<String> paramQueries);

	protected abstract ReaxysConfiguration getReaxysNodeConfiguration();

	/**
	 * Its first value becomes the query column header, after the prefix "Query: ".
	 */
	protected abstract SettingsModelStringArray getInputDataModel();

	protected abstract SettingsModelString getInputDataTypeModel();

	/**
	 * Its first value names the fact whose properties become the output columns.
	 */
	protected abstract SettingsModelStringArray getOutputDataModel();

	/**
	 * Every model that must be persisted has to appear here, because the save, validate and load
	 * overrides use nothing else.
	 */
	protected abstract List<SettingsModel> getAllSettingsModelFields();
}
