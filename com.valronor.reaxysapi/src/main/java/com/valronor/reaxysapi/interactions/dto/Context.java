/*
 * Fixed set of the four record kinds a query can target. Each kind carries a lowercase alias, a
 * registry-number field, a core fact code and the select item used on retrieval. A static
 * alias-to-constant map, built once from values(), lets parse turn a case-insensitive alias back
 * into its constant.
 */
package com.valronor.reaxysapi.interactions.dto;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public enum Context {
	
    SUBSTANCES("substances", "IDE.XRN", "IDE", "FA"),
    REACTIONS("reactions", "RX.ID", "RX", "RA"),
    /**
     * DPITEMS has no retrieval select item, so getSelectItemOnRetrieval can return null.
     */
    DPITEMS("dpitems", "DAT.ID", "DAT", null),
    CITATIONS("citations", "CNR.CNR", "CNR", "CA");


    private final String alias;
    private final String registryNumberField;
    private final String coreFact;
    private final String selectItemOnRetrieval;
    /**
     * Built when the enum class initialises. Collectors.toMap throws IllegalStateException on a
     * repeated key, so every alias must stay unique or the class fails to load.
     */
    private static final Map<String, Context> PARSE_MAP = Arrays.stream(Context.values()).collect(Collectors.toMap(Context::getAlias, Function.identity()));

    Context(final String alias,
            final String registryNumberField,
            final String coreFact, 
            final String selectItemOnRetrieval) {
        this.alias = alias;
        this.registryNumberField = registryNumberField;
        this.coreFact = coreFact;
        this.selectItemOnRetrieval = selectItemOnRetrieval;
    }

    public String getAlias() {
        return this.alias;
    }
    
    public String getRegistryNumberField() {
        return this.registryNumberField;
    }
    
    public String getCoreFact() {
        return this.coreFact;
    }
    
    public String getSelectItemOnRetrieval() {
        return this.selectItemOnRetrieval;
    }
    
    /**
     * Lowercases the input before the lookup, so parse("Reactions") finds "reactions" and returns
     * REACTIONS. An unknown alias returns null rather than throwing.
     */
    public static Context parse(final String value) {
        return PARSE_MAP.get(StringUtils.lowerCase(value));
    }

}
