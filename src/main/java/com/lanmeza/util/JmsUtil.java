/*
 * Joins parallel arrays of parameter names and values into one delimited string, with a shorter
 * form that supplies "=" and "|".
 */
package com.lanmeza.util;

/**
 * Util class for JMS message
 * 
 * 
 */
public class JmsUtil {

    
    static final String KEY_VALUE_SEPARATOR = "=";
    static final String PARAM_SEPARATOR = "|";

    public static String buildMessageContent(String[] params, Object[] values) {
        return buildMessageContent(params, values, KEY_VALUE_SEPARATOR, PARAM_SEPARATOR);
    }

    /**
     * Returns the message content as: param1=value1|param2=value2, ...
     * 
     * @param params
     * @param values
     * @return
     */
    public static String buildMessageContent(String[] params, Object[] values, String keyValueSeparator,
            String paramSeparator) {
        // The loop runs over params only, so values must be at least as long or indexing fails.
        int numParams = params.length;
        StringBuilder sbContent = new StringBuilder();

        for (int index = 0; index < numParams; index++) {
            // Separators go only between pairs: {"a","b"} with {1,null} gives "a=1|b=null"; empty
            // params give "".
            if (sbContent.length() > 0) {
                sbContent.append(paramSeparator);
            }
            sbContent.append(params[index]);
            sbContent.append(keyValueSeparator);
            sbContent.append(values[index]);
        }

        return sbContent.toString();
    }
}
