/*
 * Builds a Reaxys XF where clause from ReaxysParameters as a single string. The first term is a
 * structure(...) call when the input data type is "YY.STR", and otherwise the data type followed
 * by one or more quoted values. Any constraint text is then joined with AND, and for most output
 * facts and contexts an "exists" requirement on the output fact comes last. Single quotes inside
 * values are doubled in both branches.
 */
package com.valronor.reaxysapi.interactions.utils;

import com.valronor.reaxysapi.ReaxysParameters;
import com.valronor.reaxysapi.interactions.dto.Context;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Composes Reaxys XF 'WHERE' clauses.
 */
public final class WhereClauseComposingUtils {

    private static final String CONDITION_DELIMITER = ";";

    private static final String CONDITION_QUOT = "'";
    private static final String DOUBLE_QUOT = CONDITION_QUOT + CONDITION_QUOT;

    /**
     * Placeholders that keep already-doubled quotes from being doubled again, and that let a
     * caller ask for an empty value that becomes two quotes before wrapping.
     */
    private static final String DOUBLE_QUOT_ALIAS = "##quot##";
    private static final String EMPTY_EXPRESSION_ALIAS = "##empty##";

    private WhereClauseComposingUtils() {
        // util class
    }

    /**
     * Matches a whole segment wrapped in single quotes and captures the inner text, e.g. "'b'"
     * captures "b".
     */
    private static final Pattern IN_QUOTES_REGEX = Pattern.compile("^'(.*?)'$");

    public static String createXmlWhereClause(ReaxysParameters input, String queryValue, String outputFact) {

        StringBuilder whereClause = new StringBuilder(50);

        String inputDataType = input.GetInternalInputDataType();

        if ("YY.STR".equals(inputDataType)) {
            whereClause.append(constructStructureQuery(queryValue, input.GetStructureSearchOptions()));
        } else {
            whereClause.append(constructQueryFromInput(inputDataType, queryValue));
        }

        if (StringUtils.isNotBlank(input.GetQueryConstraintText())) {
            whereClause.append(" AND ").append(input.GetQueryConstraintText());
        }

        Context context = Context.parse(input.GetContext());

        // identifier facts and some contexts are not added as an "exists" requirement
        // for the queried output fact

        if (!outputFact.equals("IDE") && !outputFact.equals("FA")
                && context != Context.REACTIONS && context != Context.CITATIONS && context != Context.DPITEMS) {
            // outputFact must not be null, since equals is called on it; for output fact "X" in
            // any other context this appends " AND X exists".
            whereClause.append(" AND ").append(outputFact).append(" exists");
        }

        return whereClause.toString();
    }


    /**
     * Creates a Reaxys XF 'WHERE' clause
     */
    private static String constructQueryFromInput(String inputDataType, String input) {

        // Backslashes are doubled first. Then the input is split on ';', empty segments are
        // dropped, and each segment loses one pair of outer quotes, has lone quotes doubled and is
        // re-quoted. Type "T" with input "a;;'b';c'd" gives T='a';'b';'c''d', while "x''y" stays
        // "x''y" because of the placeholder step.
        String value = StringUtils.replace(input, "\\", "\\\\");
        value = Arrays.stream(value.split(CONDITION_DELIMITER))
                .filter(StringUtils::isNotEmpty)
                .map(word -> {
                    Matcher matcher = IN_QUOTES_REGEX.matcher(word);
                    if (matcher.matches()) {
                        return matcher.group(1);
                    } else {
                        return word;
                    }
                })
                .map(word -> StringUtils.replace(word, DOUBLE_QUOT, DOUBLE_QUOT_ALIAS))
                .map(word -> StringUtils.replace(word, CONDITION_QUOT, DOUBLE_QUOT))
                .map(word -> StringUtils.replace(word, DOUBLE_QUOT_ALIAS, DOUBLE_QUOT))
                .map(word -> StringUtils.replace(word, EMPTY_EXPRESSION_ALIAS, DOUBLE_QUOT))
                .map(word -> CONDITION_QUOT + word + CONDITION_QUOT)
                .collect(Collectors.joining(CONDITION_DELIMITER));

        return inputDataType + '=' + value;
    }

    /**
     * Composes a structure XF 'WHERE' segment
     *
     */
    private static String constructStructureQuery(String molfile, List<String> structSearchOptions) {

        // Structure search options go into a second quoted argument joined by commas: options
        // ["a", "b"] give structure('<molfile>','a,b'). Null or empty options leave only the
        // molfile argument.
        StringBuilder structureWhere = new StringBuilder("structure('");

        // single quotes inside the molfile are escaped by doubling them
        structureWhere.append(molfile.replaceAll("'", "''")).append("'");

        if (structSearchOptions != null && !structSearchOptions.isEmpty()) {
            structureWhere.append(",'").append(StringUtils.join(structSearchOptions, ',')).append('\'');
        }

        structureWhere.append(')');

        return structureWhere.toString();
    }



}
