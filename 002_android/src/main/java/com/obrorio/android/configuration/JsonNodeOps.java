package com.obrorio.android.configuration;

import com.obrorio.android.configuration.ObservableJsonConfiguration.ChangeListener;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json node manipulation operations
 */
public final class JsonNodeOps {

    /**
     * Appends the json value into the string builder
     */
    public static void appendNode(StringBuilder sb, Object value, JsonNode parent, LinkedList allNodes) throws JSONException
    {
        // Absolute positions in sb. keyStartInclusive is set by the caller before any comma and
        // key, so length covers comma, key and value.
        parent.valueStartInclusive = sb.length();
        parent.isJsonObject = value instanceof JSONObject;

        // Parent is added before its children, which is text order; insertKey relies on allNodes
        // staying in that order.
        allNodes.add(parent);

        if (value == null || value == JSONObject.NULL) {
            sb.append("null");
        } else if (value instanceof JSONObject) {
            JSONObject existing = ((JSONObject) value);
            sb.append("{");
            boolean skipFirstComma = true;
            for (Iterator iterator = existing.keys(); iterator.hasNext();) {
                String key = (String) iterator.next();
                JsonNode child = new JsonNode();
                child.parent = parent;

                // Recorded before the comma, so the child's span includes it, as removeNode
                // expects.
                child.keyStartInclusive = sb.length();

                child.childKey = key;

                String escapedKey = ChangeListener.escapeJson(key);

                if (!skipFirstComma) {
                    sb.append(",");
                }
                skipFirstComma = false;

                sb.append("\"").append(escapedKey).append("\" : ");

                parent.children.put(key, child);
                existing.get(key);

                ChangeListener.serializeNode(sb, existing.get(key), child, allNodes);
            }
            sb.append("}");
        } else if (value instanceof String) {
            sb.append("\"").append(ChangeListener.escapeJson(value.toString())).append("\"");
        } else {
            sb.append(value);
        }
        // length counts from keyStartInclusive; for the root that is 0.
        parent.valueLength = sb.length() - parent.valueStartInclusive;
        parent.length = sb.length() - parent.keyStartInclusive;
    }

    /**
     * Updates json nodes using the provided json object.
     * Post-condition: after update the json tree contains identical keys and values as the provided json object
     */
    public static void updateNode(StringBuilder json, JsonNode parent, LinkedList allNodes, Object jsonObject) throws JSONException
    {
        // removeNode throws for the root, so null is valid only for non-root nodes.
        if (jsonObject == null || jsonObject == JSONObject.NULL) {
            ChangeListener.removeNode(json, parent, allNodes);
        } else if (!(jsonObject instanceof JSONObject)) {
            // primitive, string or array
            if (!parent.isJsonObject) {
                // replace string/primitive/array
                ChangeListener.replaceValue(json, parent, allNodes, jsonObject);
            } else {
                // Read before removal so the new value goes into the same enclosing object under
                // the same key.
                JsonNode parentParent = parent.parent;
                String nodeKey = parent.childKey;

                // the json object is replaced by removing it first and then inserting the value under the same key
                ChangeListener.removeNode(json, parent, allNodes);
                ChangeListener.insertKey(json, parentParent, allNodes, nodeKey, jsonObject);
            }
        } else {
            JSONObject object = (JSONObject) jsonObject;
            // A scalar turned into an object is first replaced by an empty object, then filled key
            // by key below.
            if (!parent.isJsonObject) {
                JsonNode parentParent = parent.parent;
                ChangeListener.removeNode(json, parent, allNodes);
                // insert and initialize with the empty json object
                parent = ChangeListener.insertKey(json, parentParent, allNodes, parent.childKey, new JSONObject());
            }
            // now we definitely have object

            for (Iterator<String> it = object.keys(); it.hasNext();) {
                final String key = it.next();
                JsonNode go;
                if ((go = (JsonNode) parent.children.get(key)) != null) {
                    ChangeListener.updateNode(json, go, allNodes, object.opt(key));
                } else {
                    ChangeListener.insertKey(json, parent, allNodes, key, object.opt(key));
                }
            }
        }
    }

    /**
     * Removes node, all corresponding sibling nodes will be adjusted accordingly.
     *
     * @param json json StringBuilder
     * @param parent node to remove
     * @param jsonNodeList list of json nodes
     */
    static void removeNode(StringBuilder json, JsonNode parent, LinkedList jsonNodeList)
    {
        // The root has no enclosing object to remove it from.
        if (parent.parent == null) {
            throw new IllegalStateException("cannot remove the root node, are you sane?");
        }
        parent.parent.children.remove(parent.childKey);
        // only a removed first entry leaves the next entry with a leading comma
        boolean startsWithComma = parent.keyStartInclusive < json.length() && json.charAt(parent.keyStartInclusive) == ',';
        json.delete(parent.keyStartInclusive, parent.keyStartInclusive + parent.length);
        // If the first entry was removed, the next entry would start with a comma. A space keeps
        // the length, e.g. {"a" : 1,"b" : 2} becomes { "b" : 2}.
        if (!startsWithComma && parent.keyStartInclusive < json.length() && json.charAt(parent.keyStartInclusive) == ',') {
            json.replace(parent.keyStartInclusive, parent.keyStartInclusive + 1, " ");
        }
        // Node positions in the list are still the old ones, so nodes are classified against the
        // removed span as it was.
        int nodeEndExclusive = parent.keyStartInclusive + parent.length;
        for (ListIterator iter = jsonNodeList.listIterator(); iter.hasNext();) {
            JsonNode o = (JsonNode) iter.next();
            if (o.keyStartInclusive < parent.keyStartInclusive) {
                // the node is before removed node
                // the length and valueLength property shall be decreased only if the node includes the removed node
                if (o.keyStartInclusive + o.length >= nodeEndExclusive) {
                    o.length -= parent.length;
                    o.valueLength -= parent.length;
                }
            } else if (o.keyStartInclusive + o.length <= nodeEndExclusive) {
                // Nodes inside the removed span, including the removed node itself, leave the
                // list.
                iter.remove();
            } else {
                // Nodes after the span move left by the removed length.
                o.keyStartInclusive -= parent.length;
                o.valueStartInclusive -= parent.length;
            }
        }
    }

    /**
     * Inserts (adds) key into the parent json node
     *
     * @param json json StringBuilder
     * @param parent parent node
     * @param jsonNodeList list of json nodes
     * @param key new key name
     * @param inserted inserted json object
     * @return inserted child node
     * @throws JSONException json exception
     */
    static JsonNode insertKey(StringBuilder json, JsonNode parent, LinkedList jsonNodeList, String key, Object inserted) throws JSONException
    {
        // The text goes before the closing '}', so the parent must be an object.
        if (!parent.isJsonObject) {
            throw new IllegalArgumentException("Cannot add a key into a non-json node");
        }
        StringBuilder subBuilder = new StringBuilder();
        JsonNode child = new JsonNode();
        LinkedList collectedNodes = new LinkedList();

        // Serialized into a separate builder, so collectedNodes get positions from 0 and are moved
        // to absolute positions below.
        ChangeListener.serializeNode(subBuilder, inserted, child, collectedNodes);

        String escapedKey = ChangeListener.escapeJson(key);

        StringBuilder keyBuilder = new StringBuilder("\"").append(escapedKey).append("\" : ");

        if (parent.children.size() > 0) {
            keyBuilder.insert(0, ',');
        }

        // -1 for '}'
        int offsetInJson = parent.keyStartInclusive + parent.length - 1;

        // Also shifted past the key, since subBuilder lands after keyBuilder.
        for (Iterator it = collectedNodes.iterator(); it.hasNext();) {
            JsonNode jsonNode = (JsonNode) it.next();
            jsonNode.keyStartInclusive += offsetInJson + keyBuilder.length();
            jsonNode.valueStartInclusive += offsetInJson + keyBuilder.length();
        }

        // the child node also covers its key
        child.keyStartInclusive -= keyBuilder.length();
        child.length += keyBuilder.length();

        // insert the key first, notice the order
        json.insert(offsetInJson, keyBuilder);
        json.insert(offsetInJson + keyBuilder.length(), subBuilder);

        child.childKey = key;
        child.parent = parent;
        parent.children.put(key, child);

        boolean inserted_ = false;
        ListIterator it = jsonNodeList.listIterator();
        int totalInserted = keyBuilder.length() + subBuilder.length();
        while (it.hasNext()) {
            JsonNode node = (JsonNode) it.next();
            if (node.keyStartInclusive < offsetInJson) {
                // the node is before the parent node
                if (node.keyStartInclusive + node.length > offsetInJson) {
                    // node = the parent node or the parent node is child of the 'node'
                    node.length += totalInserted;
                    node.valueLength += totalInserted;
                }
            } else {
                // New nodes are spliced before the first node at or after the insertion point,
                // keeping allNodes in text order. They go behind the cursor, so this loop never
                // visits or shifts them again.
                if (!inserted_ && node.keyStartInclusive >= offsetInJson) {
                    // insert all subnodes before the current node
                    // it: current,next, etc
                    it.previous();
                    // it: sub, current, next, ...
                    for (ListIterator<JsonNode> it2 = collectedNodes.listIterator(); it2.hasNext();) {
                        it.add(it2.next());
                    }
                    // it: sub, current, next
                    it.next();
                    // it: sub, current, ...
                    inserted_ = true;
                }
                if (node.keyStartInclusive >= offsetInJson) {
                    // the node is after the insertion position
                    node.keyStartInclusive += totalInserted;
                    node.valueStartInclusive += totalInserted;
                }
            }
        }
        // no node after the insertion position - append
        if (!inserted_) {
            for (Iterator it2 = collectedNodes.iterator(); it2.hasNext();) {
                jsonNodeList.add(it2.next());
            }
        }
        return child;
    }

    /**
     * Replace existing node value with atomic value, e.g. string or number
     * @param json json StringBuilder
     * @param parent node with the atomic value
     * @param allNodes list with the json nodes
     * @param value atomic value
     */
    static void replaceAtomic(StringBuilder json, JsonNode parent, LinkedList allNodes, Object value)
    {
        if (value == null) {
            throw new IllegalStateException("use removeIndexNode instead");
        }
        if (value instanceof JSONObject) {
            throw new IllegalStateException("not supported");
        }
        if (parent.isJsonObject) {
            throw new IllegalStateException("only for atomic updates");
        }

        String s;
        if (value instanceof String) {
            s = new StringBuilder().append('\"').append(ChangeListener.escapeJson(value.toString())).append('\"').toString();
        } else {
            s = value.toString();
        }
        // Only the value text is replaced; the key and comma stay.
        json.replace(parent.valueStartInclusive, parent.valueStartInclusive + parent.valueLength, s);

        if (parent.valueLength != s.length()) {
            // Taken before the loop, because the loop also updates parent.valueLength. E.g. 1
            // replaced by "xy" gives +3.
            int offset = s.length() - parent.valueLength;
            // update the nodes
            for (ListIterator it = allNodes.listIterator(); it.hasNext();) {
                JsonNode next = (JsonNode) it.next();
                // The <= also matches the parent itself, so its own length and valueLength change
                // too.
                if (next.keyStartInclusive <= parent.keyStartInclusive) {
                    // the node is before the parent node
                    if (next.keyStartInclusive + next.length > parent.keyStartInclusive) {
                        // the parent is included in the node
                        next.length += offset;
                        next.valueLength += offset;
                    }
                } else if (next.keyStartInclusive > parent.keyStartInclusive) {
                    // the node is after the parent node
                    next.keyStartInclusive += offset;
                    next.valueStartInclusive += offset;
                }
            }
        }
    }

    /**
     * Same rules as the escape in JsonEditor: quote, backslash and '/' get a backslash, and chars
     * up to U+001F are escaped.
     */
    private static String escapeJson(String s)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0, len = s.length(); i < len; i++) {
            char c;
            switch (c = s.charAt(i)) {
                case '"':
                case '\\':
                case '/':
                    sb.append('\\').append(c);
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                default:
                    if (c <= '\u001F') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                    break;
            }
        }
        return sb.toString();
    }
}
