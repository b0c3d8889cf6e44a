/*
 * Commands a request statement can carry, each with the lowercase text written to XML. parse maps
 * that text back to a constant.
 */
package com.valronor.reaxysapi.interactions.dto.request;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public enum RequestCommand {
    CONNECT("connect"),
    DISCONNECT("disconnect"),
    RECONNECT("reconnect"),
    CANCEL("cancel"),
    PROGRESS("progress"),
    SAVE("save"),
    DELETE("delete"),
    EXPAND("expand"),
    SELECT("select");

    /**
     * Filled at class load from every constant's command value. A duplicated value would make
     * toMap fail class initialisation.
     */
    private static final Map<String, RequestCommand> PARSE_MAP = Arrays.stream(RequestCommand.values()).collect(Collectors.toMap(RequestCommand::getCommandValue, Function.identity()));

    private final String commandValue;

    RequestCommand(String commandValue) {
        this.commandValue = commandValue;
    }

    /**
     * Case-insensitive: parse("CONNECT") lowercases to "connect" and returns CONNECT. Unknown text
     * returns null.
     */
    public static RequestCommand parse(final String value) {
        return PARSE_MAP.get(StringUtils.lowerCase(value));
    }

    public String toValue() {
        return getCommandValue();
    }

    public String getCommandValue() {
        return commandValue;
    }

}
