package com.obrorio.android.configuration;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.obrorio.android.logging.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json editor that keeps the json string and updates it in place.
 * For simplicity all operations with arrays are not supported.
 * <p/>
 * SYNOPSIS:
 * <p/>
 * Editor not only crops/updates/adds json nodes & values from json string but
 * build the map of json nodes within the json string,
 * so it saves only values with their offset/length within the json string.
 * The main idea is to replace particular json node within json string by providing correct string value
 * and adjusting length for it and adjusting offset for all overlapping json values.
 * <p/>
 * Notes regarding commas:
 * When a node is removed, the leading comma of the first remaining entry is replaced by a whitespace.
 */
public final class JsonEditor {
    /**
     * The one copy of the text. Nodes store only lengths and relative offsets into this builder,
     * so every edit here must be followed by a matching shift of node lengths and offsets.
     */
    private StringBuilder json;
    /**
     * The root value node has no parent entry. offsetOf gives 0 for it, and updateNode refuses to
     * remove or replace it.
     */
    private ObjectNode root;

    private Logger logger;

    /**
     * Both node kinds share this base. length is the span the node covers in json. Offsets are
     * kept relative to the parent and resolved by offsetOf, so an edit changes only the lengths of
     * enclosing nodes and the starts of later siblings.
     */
    abstract static class BaseNode {
        /** Length of the current node within json string */
        int length;
        Integer debugId;
        private static int nextDebugId = 0;

        /**
         * debugId is assigned on the first dump from a shared counter, so parent links in the
         * output can be matched by id.
         */
        public String dump(int tabs) {
            if (debugId == null) {
                debugId = ++nextDebugId;
            }
            StringBuilder b = new StringBuilder();
            String tabs_s = indent(tabs);
            b.append(tabs_s).append(offsetOf(this)).append(";\n");
            b.append(tabs_s).append("length=").append(length).append(";\n");
            b.append(tabs_s).append("debugId=").append(debugId).append(";\n");
            return b.toString();
        }

        /**
         * One dot per level, e.g. indent(3) is "...".
         */
        protected static String indent(int tabs) {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < tabs; ++i) {
                b.append(".");
            }
            return b.toString();
        }
    }

    /**
     * Json object entry: the key and the value of a json object member.
     */
    static final class EntryNode extends BaseNode {

        /**
         * Raw, unescaped key, also used as the key in the parent's children map. For {"a" : 1,"b"
         * : 2} entry b has parentStartOffset 8 (its comma), valueOffset 7 and length 8.
         */
        String          key;
        /**
         * Relative offset of the value from the start of this entry,
         * includes the preceding comma and the key
         */
        int             valueOffset;
        /**
         * Relative offset of this entry from the start of the parent node value
         */
        int             parentStartOffset;
        /**
         * Node value, for json object it holds the key-value map
         */
        ObjectNode      value;

        /** Parent node, always not null */
        ObjectNode      parent;

        @Override
        public final String dump(int tabs) {
            StringBuilder b = new StringBuilder(super.dump(tabs));

            String tabs_s = indent(tabs);
            b.append(tabs_s).append("parent.debugId=").append(parent == null ? "null" : parent.debugId).append(";\n");
            b.append(tabs_s).append("parentStartOffset=").append(parentStartOffset).append(";\n");
            b.append(tabs_s).append("key=").append(key).append(";\n");
            b.append(tabs_s).append("valueOffset=").append(valueOffset).append(";\n");
            b.append(tabs_s).append("valueIndex=\n").append(value.dump(tabs + 2)).append(";\n");
            return b.toString();
        }
    }

    /**
     * A json value in the text: an object with entry children, or a single scalar value with none.
     * Its offset is its parent entry's offset plus valueOffset.
     */
    static final class ObjectNode extends BaseNode {

        /** Map, mapping child key to the child node */
        LinkedHashMap children;

        /** Parent node, may be null for the root node */
        EntryNode parent;
        /**
         * Indicates that this node is json object, not a single value;
         * For simple single values, this node usually has parent non null.
         */
        boolean isJsonObject;

        /**
         * Insertion order matches text order, because entries are added in the order they are
         * written. shiftEntry relies on this to find the siblings after an entry.
         */
        ObjectNode() {
            children = new LinkedHashMap();
        }

        @Override
        public final String dump(int tabs) {
            StringBuilder b = new StringBuilder(super.dump(tabs));

            String tabs_s = indent(tabs);
            b.append(tabs_s).append("isJsonObject=").append(isJsonObject).append(";\n");
            b.append(tabs_s).append("parent.debugId=").append(parent == null ? "null" : parent.debugId).append(";\n");
            for (Object o : children.entrySet()) {
                Map.Entry e = (Map.Entry) o;
                b.append(tabs_s).append("child=\n");
                b.append(((EntryNode) e.getValue()).dump(tabs + 2));
            }
            return b.toString();
        }
    }

    /**
     * Builds the json string from the json value.
     *
     * @param jsonObject json object
     */
    public JsonEditor(Object jsonObject) throws JSONException
    {
        json = new StringBuilder();
        root = new ObjectNode();
        logger = Logger.getRoot().forObject(this);
        // A value that is not a JSONObject gives a root with isJsonObject false and no children.
        appendValue(json, jsonObject, root);
    }

    /**
     * Creates the editor with empty json object
     */
    public JsonEditor() {
        json = new StringBuilder();
        root = new ObjectNode();
        logger = Logger.getRoot().forObject(this);
        // appendValue declares JSONException; here it is only logged, so this constructor declares
        // none.
        try {
            appendValue(json, new JSONObject(), root);
        } catch (JSONException e) {
            logger.error(e.getMessage());
            logger.logException(e);
        }
    }

    /**
     * Updates json object tree using the provided json object.
     * Post-condition: after update the json tree contains identical keys and values as the provided json object
     */
    public final void update(JSONObject jo) throws JSONException
    {
        // Only keys present in jo are visited; keys already in the tree but absent from jo keep
        // their text and nodes.
        updateNode(jo, root);
    }

    /**
     * Updates json node with the json value.
     */
    private void updateNode(Object o, ObjectNode parentNode) throws JSONException
    {
        ObjectNode thisNode = parentNode;
        EntryNode thisEntry = thisNode.parent;
        // A null or JSONObject.NULL value deletes the whole entry, comma and key included, from
        // the text and from its parent.
        if (o == null || o == JSONObject.NULL) {
            if (thisEntry == null) {
                throw new IllegalStateException("unable to remove the parent node");
            }

            int offset = offsetOf(thisEntry);
            json.delete(offset, offset + thisEntry.length);
            // Must run while the entry is still in children, since shiftEntry finds later siblings
            // by walking past it. Afterwards the entry has length 0, and later siblings and
            // enclosing nodes are pulled back.
            shiftEntry(thisEntry, -thisEntry.length);
            thisEntry.parent.children.remove(thisEntry.key);
            //remove comma if has inside
            Iterator it;
            // If the first entry was removed, the new first entry still starts with a comma. A
            // space keeps the length, so no offsets change, e.g. {"a" : 1,"b" : 2} becomes { "b" :
            // 2}.
            if ((it = thisEntry.parent.children.entrySet().iterator()).hasNext()) {
                final EntryNode nextEntryNode = (EntryNode) ((Map.Entry) it.next()).getValue();
                offset = offsetOf(nextEntryNode);
                if (json.charAt(offset) == ',')
                    json.replace(offset, offset + 1, " ");
            }
        } else if (!(o instanceof JSONObject)) {
            if (thisEntry == null) {
                throw new IllegalStateException("unable to substitute the parent node");
            }
            StringBuilder subBuilder = new StringBuilder();
            ObjectNode newNode = new ObjectNode();
            appendValue(subBuilder, o, newNode);
            int offset = offsetOf(parentNode);
            //replace
            json.replace(offset, offset + parentNode.length, subBuilder.toString());
            int oldLength = parentNode.length;
            int newLength = newNode.length;
            newNode.parent = thisEntry;
            thisEntry.value = newNode;
            // The new node takes the old length and is then shifted by the difference, so it ends
            // at newLength and every enclosing node changes by the same amount. E.g. 1 replaced by
            // "abc" shifts by +4.
            newNode.length = oldLength;
            shiftNode(newNode, -oldLength + newLength);
        } else {
            JSONObject object = (JSONObject) o;
            if (!thisNode.isJsonObject) {
                //only one value exist in the node
                if (thisEntry == null) {
                    throw new IllegalStateException("unable to substitute the parent node");
                }
                StringBuilder subBuilder = new StringBuilder();
                ObjectNode newNode = new ObjectNode();
                appendValue(subBuilder, o, newNode);
                int offset = offsetOf(thisNode);
                json.delete(offset, offset + thisNode.length);
                json.insert(offset, subBuilder.toString());
                thisNode.parent.value = newNode;
                newNode.parent = thisNode.parent;

                int oldLength = thisNode.length;
                int newLength = newNode.length;
                // Same length handling as the scalar case: start from the old length, then shift
                // by the difference.
                thisNode.parent.value.length = oldLength;

                shiftNode(thisNode.parent.value, -oldLength + newLength);
            } else {
                // Recursion can change this node's length, so the insert position is recomputed
                // with offsetOf for each new key instead of being cached.
                for (Iterator it = object.keys(); it.hasNext();) {
                    final String key = (String) it.next();
                    EntryNode go;
                    if ((go = ((EntryNode) thisNode.children.get(key))) != null) {
                        updateNode(object.get(key), go.value);
                    } else {
                        //add new key/entry
                        Object addObject;
                        // A null value for an absent key has nothing to remove.
                        if ((addObject = object.get(key)) == null || addObject == JSONObject.NULL) {
                            continue;
                        }
                        StringBuilder subBuilder = new StringBuilder();
                        ObjectNode newNode = new ObjectNode();
                        appendValue(subBuilder, object.get(key), newNode);//add the value
                        StringBuilder keyJson = new StringBuilder();//add the key
                        // The comma goes before the new entry, so it is part of the entry span and
                        // of valueOffset. E.g. b=2 into {"a" : 1} inserts ', "b": 2' before '}'
                        // with valueOffset 7.
                        if (thisNode.children.size() != 0) {
                            keyJson.append(", ");
                        }
                        keyJson.append("\"").append(escape(key)).append("\": ");

                        subBuilder.insert(0, keyJson.toString());
                        // Just before the closing '}', so this node must be a json object.
                        int offset = offsetOf(thisNode) + thisNode.length - 1;
                        json.insert(offset, subBuilder.toString());
                        EntryNode g = new EntryNode();
                        g.parentStartOffset = thisNode.length - 1; //-1 for }
                        g.parent = thisNode;
                        //the length will be adjusted by the shiftEntry method
                        g.length = 0;
                        g.value = newNode;
                        newNode.parent = g;
                        g.valueOffset = keyJson.length();
                        g.key = key;
                        thisNode.children.put(key, g);

                        // The entry starts at length 0 and is already in children; this adds the
                        // inserted length to it and to every enclosing node. It is last in the
                        // map, so no sibling offsets move.
                        shiftEntry(g, subBuilder.length());
                    }
                }
            }
        }
    }

    /**
     * Shift node and all related nodes
     *
     * @param node     node
     * @param diffSize positive integer means add, negative means remove
     */
    private void shiftNode(ObjectNode node, int diffSize) {
        // The change also goes to the parent entry; the root has no parent entry, so recursion
        // stops there.
        if (node == null || diffSize == 0) {
            return;
        }
        node.length += diffSize;
        shiftEntry(node.parent, diffSize);
    }

    /**
     * Shift entry and all related entries
     *
     * @param entry    entry to shift
     * @param diffSize positive integer means add, negative means remove
     */
    private void shiftEntry(EntryNode entry, int diffSize) {
        // entry.parent must be set. Only siblings after this entry in map order have their start
        // moved; then the parent object grows or shrinks by the same amount.
        if (entry == null || diffSize == 0) {
            return;
        }
        entry.length += diffSize;
        //shift all related entries
        boolean shift = false;
        for (Object o : entry.parent.children.values()) {
            EntryNode o1 = (EntryNode) o;
            if (o1 == entry) {
                shift = true;
                continue;
            }
            if (shift) {
                o1.parentStartOffset += diffSize;
            }
        }
        shiftNode(entry.parent, diffSize);
    }

    /**
     * Appends value
     *
     * @param builder      string builder to dump value
     * @param value        value to append
     * @param currentIndex node index
     * @throws JSONException exception
     */
    private static void appendValue(StringBuilder builder, Object value, ObjectNode currentIndex) throws JSONException {
        // Offsets are taken relative to valueStartOffset, so the result can be spliced into json
        // at any position.
        int valueStartOffset = builder.length();
        currentIndex.isJsonObject = false;
        if (value == null || value == JSONObject.NULL) {
            builder.append("null");
        } else if (value instanceof JSONObject) {
            JSONObject obj = (JSONObject) value;
            currentIndex.isJsonObject = true;
            builder.append("{");
            boolean firstElement = true;
            for (Iterator iterator = obj.keys(); iterator.hasNext();) {
                String key = (String) iterator.next();
                EntryNode g = new EntryNode();
                g.parent = currentIndex;
                // The entry span starts before its comma, so removing an entry also removes its
                // own comma.
                g.parentStartOffset = builder.length() - valueStartOffset;
                g.key = key;

                int localStartOffset = builder.length();
                //building json
                String escapedKey = escape(key);
                if (!firstElement) {
                    builder.append(",");
                }
                firstElement = false;

                builder.append("\"").append(escapedKey).append("\" : ");
                //set value offset for entry
                g.valueOffset = builder.length() - localStartOffset;
                //add built entry to parent node
                currentIndex.children.put(key, g);
                //add new node for entry
                g.value = new ObjectNode();
                //set parent
                g.value.parent = g;
                //build it
                appendValue(builder, obj.get(key), g.value);
                //set total length of the entry;
                g.length = builder.length() - localStartOffset;
            }
            builder.append("}");
        } else if (value instanceof String) {
            // Strings are escaped and quoted; other values are appended as their string form.
            builder.append("\"").append(escape(value.toString())).append("\"");
        } else {
            builder.append(value);
        }
        currentIndex.length = builder.length() - valueStartOffset;
    }

    @Override
    public final String toString() {
        return json.toString();
    }

    @SuppressWarnings("unused")
    private String describe() {
        return root.dump(2);
    }

    public static String escape(String s) {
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

    /**
     * Recursively calculate the absolute offset of the node within json string.
     *
     * @param node node
     * @return absolute offset within the json string
     */
    private static int offsetOf(BaseNode node) {
        // The absolute position is the sum of relative offsets up to the root; null and the root
        // give 0. The whole ancestor chain is walked on every call, so call it only after the
        // shifts it depends on.
        if (node == null) {
            return 0;
        }
        if (node instanceof ObjectNode) {
            ObjectNode objectNode;
            if ((objectNode = (ObjectNode) node).parent == null) {
                return 0;
            }
            return offsetOf(objectNode.parent) + objectNode.parent.valueOffset;
        } else {
            EntryNode entryNode;
            return offsetOf((entryNode = (EntryNode) node).parent) + entryNode.parentStartOffset;
        }
    }

}
