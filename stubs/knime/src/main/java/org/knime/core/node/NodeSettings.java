// Stand-in for the KNIME API, written from this project's calls; not KNIME's own code.
package org.knime.core.node;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings as text, one "key = value" line each, so a person can write them by hand. A key with no
 * "=" is a null value; the elements of an array are separated by "|". Lines starting with # are
 * comments.
 */
public final class NodeSettings implements NodeSettingsRO, NodeSettingsWO {
    private static final String ARRAY_SEPARATOR = "|";

    final Map<String, String> values = new LinkedHashMap<>();

    public static NodeSettings read(final Path file) throws IOException {
        NodeSettings settings = new NodeSettings();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.strip().startsWith("#")) {
                continue;
            }
            int equals = line.indexOf('=');
            if (equals < 0) {
                settings.values.put(line.strip(), null);
            } else {
                settings.values.put(line.substring(0, equals).strip(), line.substring(equals + 1).strip());
            }
        }
        return settings;
    }

    public void write(final Path file) throws IOException {
        List<String> lines = new ArrayList<>();
        values.forEach((key, value) -> lines.add(value == null ? key : key + " = " + value));
        Files.write(file, lines, StandardCharsets.UTF_8);
    }

    @Override
    public void addString(final String key, final String value) {
        values.put(key, value);
    }

    @Override
    public void addStringArray(final String key, final String... array) {
        values.put(key, array == null ? null : String.join(" " + ARRAY_SEPARATOR + " ", array));
    }

    @Override
    public void addInt(final String key, final int value) {
        values.put(key, Integer.toString(value));
    }

    @Override
    public String getString(final String key) throws InvalidSettingsException {
        if (!values.containsKey(key)) {
            throw new InvalidSettingsException("Missing setting \"" + key + "\"");
        }
        return values.get(key);
    }

    @Override
    public String[] getStringArray(final String key) throws InvalidSettingsException {
        String text = getString(key);
        if (text == null) {
            return null;
        }
        return text.isEmpty() ? new String[0] : text.split("\\s*\\" + ARRAY_SEPARATOR + "\\s*");
    }

    @Override
    public int getInt(final String key) throws InvalidSettingsException {
        String text = getString(key);
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new InvalidSettingsException("Setting \"" + key + "\" is not a whole number: " + text);
        }
    }
}
