// Stand-in for the KNIME API, written from this project's calls; not KNIME's own code.
package org.knime.core.node;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Settings as text, one "key = value" line each, so a person can write them by hand. A key with no
 * "=" is a null value; the elements of an array are separated by "|". Lines starting with # are
 * comments. A password is kept AES-encrypted with a key of the caller's, as Base64 text.
 */
public final class NodeSettings implements NodeSettingsRO, NodeSettingsWO {
    private static final String ARRAY_SEPARATOR = "|";
    private static final int IV_LENGTH = 12;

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
        // This stub joins the array into one text value, so an element holding "|" or surrounding
        // spaces does not come back the same from getStringArray, and an array of one empty string
        // comes back empty. KNIME keeps each array element as its own entry.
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

    @Override
    public void addPassword(final String key, final String encryptionKey, final String password) {
        if (password == null) {
            values.put(key, null);
            return;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, encryptionKey, iv).doFinal(password.getBytes(StandardCharsets.UTF_8));
            byte[] text = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
            System.arraycopy(sealed, 0, text, IV_LENGTH, sealed.length);
            values.put(key, Base64.getEncoder().encodeToString(text));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getPassword(final String key, final String encryptionKey) throws InvalidSettingsException {
        String text = getString(key);
        if (text == null) {
            return null;
        }
        try {
            byte[] sealed = Base64.getDecoder().decode(text);
            return new String(cipher(Cipher.DECRYPT_MODE, encryptionKey, Arrays.copyOf(sealed, IV_LENGTH))
                    .doFinal(sealed, IV_LENGTH, sealed.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            throw new InvalidSettingsException("Setting \"" + key + "\" is not a password encrypted with this node's key");
        }
    }

    private static Cipher cipher(final int mode, final String encryptionKey, final byte[] iv) throws GeneralSecurityException {
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(encryptionKey.getBytes(StandardCharsets.UTF_8)), 16);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
