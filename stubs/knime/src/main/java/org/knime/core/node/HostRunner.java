// Host runner of the KNIME stand-in: it plays the workbench's part for this project; not KNIME's code.
package org.knime.core.node;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilderFactory;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.StringCell;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Starts an Equinox framework whose bundles take their classes from the class path (boot
 * delegation), installs and starts the node bundle given by -Dknime.bundle (a jar, or a folder
 * holding META-INF/MANIFEST.MF and plugin.xml; the current folder by default), reads the node
 * factories from its plugin.xml, and then runs one command:
 * <pre>
 * dialog  &lt;node&gt; &lt;settings file&gt; &lt;input.csv&gt;   shows the node's dialog; OK saves the settings the model accepts
 * execute &lt;node&gt; &lt;settings file&gt; &lt;input.csv&gt;   runs the node on the table, prints its output table as CSV
 * </pre>
 * &lt;node&gt; is a factory class named in plugin.xml, or part of its name, such as Substances.
 * Settings start from the model's defaults; the keys the file holds replace them.
 */
public final class HostRunner {
    private static Framework framework;

    private HostRunner() {
    }

    public static void main(final String[] args) throws Exception {
        if (args.length != 4 || !List.of("dialog", "execute").contains(args[0])) {
            System.err.println("Usage: HostRunner dialog|execute <node> <settings file> <input.csv>");
            System.exit(2);
        }
        int exitCode = 0;
        try {
            NodeFactory<?> factory = factory(startBundle(System.getProperty("knime.bundle", ".")), args[1]);
            Path settingsFile = Path.of(args[2]);
            NodeSettings settings = defaults(factory);
            if (Files.exists(settingsFile)) {
                settings.values.putAll(NodeSettings.read(settingsFile).values);
            }
            BufferedDataTable input;
            try (Reader reader = Files.newBufferedReader(Path.of(args[3]))) {
                input = readCsv(reader);
            }
            if (args[0].equals("execute")) {
                writeCsv(execute(factory, settings, input), System.out);
            } else {
                NodeDialogPane dialog = openDialog(factory, settings, input.getDataTableSpec());
                while (JOptionPane.showConfirmDialog(null, dialog.getPanel(), args[1], JOptionPane.OK_CANCEL_OPTION,
                        JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
                    try {
                        applyDialog(factory, dialog).write(settingsFile);
                        break;
                    } catch (InvalidSettingsException e) {
                        JOptionPane.showMessageDialog(null, e.getMessage(), args[1], JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            exitCode = 1;
        } finally {
            if (framework != null) {
                framework.stop();
            }
        }
        System.exit(exitCode);
    }

    /** Starts the framework once, then installs (if new) and starts the bundle at the location. */
    public static synchronized Bundle startBundle(final String location) throws Exception {
        if (framework == null) {
            framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(
                    Constants.FRAMEWORK_BOOTDELEGATION, "*",
                    "osgi.parentClassloader", "fwk",
                    Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("knime-host").toString(),
                    Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
            framework.start();
        }
        String url = "reference:" + Path.of(location).toAbsolutePath().normalize().toUri();
        Bundle bundle = framework.getBundleContext().getBundle(url);
        if (bundle == null) {
            bundle = framework.getBundleContext().installBundle(url);
        }
        bundle.start();
        return bundle;
    }

    /** The factory named in the bundle's plugin.xml whose class name is, or holds, the given name. */
    public static NodeFactory<?> factory(final Bundle bundle, final String node) throws Exception {
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(bundle.getEntry("plugin.xml").openStream()).getElementsByTagName("node");
        for (int i = 0; i < nodes.getLength(); i++) {
            String className = ((Element) nodes.item(i)).getAttribute("factory-class");
            String simpleName = className.substring(className.lastIndexOf('.') + 1);
            if (className.equals(node) || simpleName.toLowerCase().contains(node.toLowerCase())) {
                return (NodeFactory<?>) bundle.loadClass(className).getConstructor().newInstance();
            }
        }
        throw new IllegalArgumentException("No node factory in plugin.xml matches " + node);
    }

    /** The settings of a new node model. */
    public static NodeSettings defaults(final NodeFactory<?> factory) {
        NodeSettings settings = new NodeSettings();
        factory.createNodeModel().saveSettingsTo(settings);
        return settings;
    }

    /** Validates and loads the settings into a new node model, configures and executes it. */
    public static BufferedDataTable execute(final NodeFactory<?> factory, final NodeSettingsRO settings, final BufferedDataTable input)
            throws Exception {
        NodeModel model = factory.createNodeModel();
        model.validateSettings(settings);
        model.loadValidatedSettingsFrom(settings);
        model.configure(new DataTableSpec[] { input.getDataTableSpec() });
        return model.execute(new BufferedDataTable[] { input }, new ExecutionContext())[0];
    }

    /** A new dialog of the node, loaded with the settings and the input table's columns. */
    public static NodeDialogPane openDialog(final NodeFactory<?> factory, final NodeSettingsRO settings, final DataTableSpec inSpec) {
        NodeDialogPane dialog = factory.createNodeDialogPane();
        dialog.loadSettingsFrom(settings, new DataTableSpec[] { inSpec });
        return dialog;
    }

    /** What OK does: the dialog's settings, once a new node model has validated them. */
    public static NodeSettings applyDialog(final NodeFactory<?> factory, final NodeDialogPane dialog) throws InvalidSettingsException {
        NodeSettings settings = new NodeSettings();
        dialog.saveSettingsTo(settings);
        factory.createNodeModel().validateSettings(settings);
        return settings;
    }

    /** Reads CSV (RFC 4180; the first record names the columns) as a table of string cells. */
    public static BufferedDataTable readCsv(final Reader reader) throws IOException {
        List<List<String>> records = new ArrayList<>();
        List<String> record = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        int c = reader.read();
        while (c >= 0) {
            int next = reader.read();
            if (quoted && c == '"' && next == '"') {
                field.append('"');
                next = reader.read();
            } else if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && c == ',') {
                record.add(field.toString());
                field.setLength(0);
            } else if (!quoted && (c == '\r' || c == '\n')) {
                if (c == '\r' && next == '\n') {
                    next = reader.read();
                }
                record.add(field.toString());
                field.setLength(0);
                records.add(record);
                record = new ArrayList<>();
            } else {
                field.append((char) c);
            }
            c = next;
        }
        if (field.length() > 0 || !record.isEmpty()) {
            record.add(field.toString());
            records.add(record);
        }
        records.removeIf(r -> r.size() == 1 && r.get(0).isEmpty());
        if (records.isEmpty()) {
            throw new IOException("The CSV input has no header row");
        }
        DataColumnSpec[] columns = records.get(0).stream()
                .map(name -> new DataColumnSpecCreator(name, StringCell.TYPE).createSpec()).toArray(DataColumnSpec[]::new);
        BufferedDataContainer container = new ExecutionContext().createDataContainer(new DataTableSpec(columns));
        for (int i = 1; i < records.size(); i++) {
            DataCell[] cells = new DataCell[columns.length];
            for (int col = 0; col < columns.length; col++) {
                cells[col] = new StringCell(col < records.get(i).size() ? records.get(i).get(col) : "");
            }
            container.addRowToTable(new DefaultRow(new RowKey("Row" + i), cells));
        }
        container.close();
        return container.getTable();
    }

    /** Writes the table as CSV with its column names first, quoting where RFC 4180 needs it. */
    public static void writeCsv(final BufferedDataTable table, final Appendable out) throws IOException {
        List<String> header = List.of(table.getDataTableSpec().getColumnNames());
        out.append(csvLine(header));
        for (DataRow row : table) {
            List<String> values = new ArrayList<>();
            for (int i = 0; i < row.getNumCells(); i++) {
                values.add(row.getCell(i).toString());
            }
            out.append(csvLine(values));
        }
    }

    private static String csvLine(final List<String> values) {
        List<String> fields = new ArrayList<>();
        for (String value : values) {
            boolean quote = value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r");
            fields.add(quote ? '"' + value.replace("\"", "\"\"") + '"' : value);
        }
        return String.join(",", fields) + "\n";
    }
}
