package com.obrorio.android.configuration;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Json node: a json value with its offsets and lengths within the json string.
 * Json node may be not a json object but the primitive json value (number, string or array).
 * A json object node owns its children nodes by associating them into its children map.
 * Root node does not have parent, e.g. not associated with any key scope.
 */
public final class JsonNode {
    /** Start offset inclusive, of json object key, includes also preceding comma if exists */
    int keyStartInclusive;
    /** Start offset inclusive, of json object value, includes also { of json object */
    int valueStartInclusive;
    /** Relative length starting from the {@link #keyStartInclusive} */
    int length;
    /** Relative length since {@link #valueStartInclusive} to the end of the value */
    int valueLength;
    /** Parent node, always not null for non-root nodes */
    JsonNode parent;
    /** Json key within the parent json object scope */
    String childKey;
    /** Json object children: map, mapping child json key to the child node */
    Map children = new HashMap();
    /**
     * Indicates that this node is json object scope itself, not a single value;
     * for strings, numbers and arrays it is false.
     */
    boolean isJsonObject = false;

    private String baseString()
    {
        return super.toString();
    }

    @Override
    public final String toString()
    {
        StringBuilder builder = new StringBuilder();
        // The parent is printed only by its identity string. Its toString would print its children
        // again, this node included, and never end.
        builder.append("superToString=").append(super.toString())
                .append(";keyStartInclusive=").append(keyStartInclusive)
                .append(";valueStartInclusive=").append(valueStartInclusive)
                .append(";length=").append(length)
                .append(";valueLength=").append(valueLength)
                .append(";parent.superToString=").append(
                        parent == null ? "null" : parent.superToString())
                .append(";childKey=").append(childKey)
                .append(";isJsonObject=").append(isJsonObject)
                .append(";");
        // children is a HashMap, so children print in no set order.
        for (Iterator it = children.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            builder.append("child.").append(entry.getKey()).append("=").append(((JsonNode) entry.getValue()).toString());
        }
        return builder.toString();
    }

    /**
     * Gives Object's identity string, used when printing the parent.
     */
    private String superToString() {
        return super.toString();
    }

}
