/*
 * Pairs each result with a fixed three-digit string code. The first digit groups them: 0 for
 * success and value errors, 2 for unknown arguments, 3 for missing ones and 5 for an unknown
 * error.
 */
package com.melrarex.tabletmanager7;

public enum ResultCode {
    SUCCESS("000"),
    BAD_VALUE("001"),
    RANGE_ERROR("002"),
    READ_ONLY("003"),
    WRITE_ONLY("004"),
    ARG_UNKNOWN_COMMAND("200"),
    ARG_UNKNOWN_PROP_NAME("201"),
    ARG_UNKNOWN_PROP_VALUE("202"),
    ARG_MISSING_COMMAND("300"),
    ARG_MISSING_PROP_NAME("301"),
    ARG_MISSING_PROP_VALUE("302"),
    UNKNOWN_ERROR("500");

    public final String code;

    ResultCode(String val) {
        code = val;
    }
}
