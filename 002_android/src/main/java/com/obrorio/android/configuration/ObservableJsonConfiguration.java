/*
 * A ConfigJson that reports each successful write to listeners, tagged with the path of section
 * keys leading to it from the root. Sections, wrapped objects and parsed copies share the parent's
 * listener list, so writes anywhere in the tree reach the same listeners; getSection caches
 * sections per key, and setValue drops the cached entry for a key it overwrites. The nested
 * ChangeListener folds each reported change into its owner ConfigManager's pending partial JSON
 * and re-posts the partial update task at the front of the scheduler. ChangeListener also holds
 * static helpers that keep JSON text in a StringBuilder alongside a list of JsonNode offset
 * records, so keys can be inserted, replaced or removed in place while every record's offsets stay
 * in step with the text.
 */
package com.obrorio.android.configuration;

import com.obrorio.android.core.TaskQueue;
import com.obrorio.android.logging.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class ObservableJsonConfiguration extends ConfigJson {
    public ObservableJsonConfiguration(JSONObject initial) {
        super(initial);
    }

    private ObservableJsonConfiguration(String json) throws JSONException {
        super(json);
    }

    public ObservableJsonConfiguration() {
    }

    /**
     * Keys from the root down to this section, empty at the root; getSection extends it by one key
     * per level.
     */
    private String[] path = {};
    /**
     * Sections already handed out by getSection, keyed by name; setValue removes a key's entry so
     * the next lookup reads the new value.
     */
    private HashMap<String, JsonInterface> children = new HashMap<String, JsonInterface>();
    /**
     * Shared by reference with every section, wrapper and parsed copy made from this object.
     */
    private ArrayList<ChangeListener> listeners = new ArrayList<ChangeListener>();

    /**
     * Only instances built with a ConfigManager can handle onChanged, since it reads the owner's
     * logger, pending partial and scheduler.
     */
    public static class ChangeListener {
        ConfigManager owner;

        ChangeListener(ConfigManager owner) {
            this.owner = owner;
        }

        /**
         * Merges one change into the owner's pendingPartial by putting key into the object that
         * getOrCreatePath returns for path, so several changes made before the task runs are
         * folded into one JSON object.
         */
        public void onChanged(final String[] path, final String key, final Object val) {
            this.owner.logger.debug("onChanged");
            this.owner.logger.logValue("path", "" + Arrays.toString(path) + " key " + key + " val " + val);

            // Locked on the owner so concurrent changes do not race while creating or filling
            // pendingPartial.
            synchronized (this.owner) {
                if (this.owner.pendingPartial == null) {
                    this.owner.pendingPartial = new JSONObject();
                }
                try {
                    JSONObject deepMod = ConfigJson.getOrCreatePath(this.owner.pendingPartial, path);
                    if (val == null) {
                        // JSONObject.put with null would drop the key, so an explicit
                        // JSONObject.NULL keeps the removal in the partial.
                        deepMod.put(key, JSONObject.NULL);
                    } else {
                        deepMod.put(key, val);
                    }
                } catch (JSONException e) {
                    this.owner.logger.logThrowable(e);
                }
            }
            // Removing before posting avoids a second queued copy of the task, and posting at the
            // front runs it ahead of other queued work.
            this.owner.scheduler().remove(this.owner.partialUpdateTask);
            this.owner.scheduler().postAtFront(this.owner.partialUpdateTask);



        }

        public ChangeListener() {

        }

        /**
         * Writes jsonTree as JSON text to sink and adds a JsonNode for it and for each nested key
         * to indexList, parents before children, in text order. A child's keyStartInclusive is
         * taken before its comma, so its span covers comma, key, separator and value, while
         * valueStartInclusive marks where the value text starts. Example: a child a with value 1
         * written right after "{" at position 0 gets keyStartInclusive 1, valueStartInclusive 7,
         * valueLength 1 and length 7.
         */
        public static void serializeNode(StringBuilder sink, Object jsonTree, JsonNode parent, LinkedList<JsonNode> indexList)
                throws JSONException {
            parent.valueStartInclusive = sink.length();
            parent.isJsonObject = jsonTree instanceof JSONObject;
            indexList.add(parent);
            // Null and JSONObject.NULL both print as null.
            if (jsonTree == null || jsonTree == JSONObject.NULL) {
                sink.append("null");
            } else if (jsonTree instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) jsonTree;
                sink.append("{");
                boolean first = true;
                for (Iterator<?> iterator = jsonObject.keys(); iterator.hasNext(); ) {
                    String key = (String) iterator.next();
                    JsonNode node = new JsonNode();
                    node.parent = parent;
                    node.keyStartInclusive = sink.length();
                    node.childKey = key;
                    String escaped = escapeJson(key);
                    if (!first) {
                        sink.append(",");
                    }
                    first = false;
                    sink.append("\"").append(escaped).append("\" : ");
                    parent.children.put(key, node);
                    Object o = jsonObject.get(key);
                    serializeNode(sink, jsonObject.get(key), node, indexList);
                }
                sink.append("}");
            } else if (jsonTree instanceof String) {
                sink.append("\"").append(escapeJson(jsonTree.toString())).append("\"");
            } else {
                // Other leaves are written with their toString form, unquoted.
                sink.append(jsonTree);
            }
            // Lengths are measured after the children are written, so they include all nested
            // text.
            parent.valueLength = sink.length() - parent.valueStartInclusive;
            parent.length = sink.length() - parent.keyStartInclusive;
        }

        /**
         * Deletes the node's whole span from sink and unlinks it from its parent, then fixes the
         * index. Records starting before it that reach its end are ancestors and shrink by
         * node.length. Records at or after its start that end within its span are the node or its
         * descendants and are dropped. All later records move left by node.length.
         */
        static void removeNode(StringBuilder sink, JsonNode node, LinkedList<JsonNode> indexList) {
            if (node.parent == null) {
                throw new IllegalStateException("cannot remove the root node, are you sane?");
            }

            //trim the reference from our parent
            node.parent.children.remove(node.childKey);
            sink.delete(node.keyStartInclusive, node.keyStartInclusive+node.length);
            // When the first child is removed, the next sibling's comma lands where it began, right
            // after the brace. Turning that comma into a space keeps the text valid: {,"b" : 2}
            // becomes { "b" : 2}. After a later child, the next comma still separates two entries.
            if (node.keyStartInclusive < sink.length() && sink.charAt(node.keyStartInclusive - 1) == '{') {
                if (sink.charAt(node.keyStartInclusive) == ',') {
                    sink.replace(node.keyStartInclusive, node.keyStartInclusive + 1, " ");
                }
            }
            int affectedStartPos = node.keyStartInclusive;
            int affectedEndPos = affectedStartPos+node.length;
            ListIterator<JsonNode> it = indexList.listIterator();
            while (it.hasNext()) {
                JsonNode other = it.next();
                if (other.keyStartInclusive < node.keyStartInclusive) { //it was before or sibling
                    //check if its an ancestor
                    if (other.keyStartInclusive+other.length >= affectedEndPos) {
                        other.length -= node.length;
                        other.valueLength -= node.length;
                    }
                } else {
                    if (other.keyStartInclusive+other.length <= affectedEndPos) { //child or self
                        it.remove(); //not a front modification
                    } else {
                        other.keyStartInclusive -= node.length;
                        other.valueStartInclusive -= node.length;
                    }
                }
            }
        }

        /**
         * Serializes value into a separate buffer with its own sub-index, then splices a key
         * prefix and that text in just before target's closing brace, the last character of
         * target's span. For a target spanning 9 characters from position 0 the splice point is 8.
         * A leading comma is added only when target already has children.
         */
        static JsonNode insertKey(StringBuilder vm, JsonNode target, LinkedList<JsonNode> index, String key, Object value) throws JSONException {
            if (!target.isJsonObject) {
                throw new IllegalArgumentException("Cannot add a key into a non-json node");
            }
            StringBuilder vmUpdate = new StringBuilder();
            JsonNode keyNode = new JsonNode();

            LinkedList<JsonNode> subIdx = new LinkedList<JsonNode>();
            serializeNode(vmUpdate, value, keyNode, subIdx);
            String escapedKey = escapeJson(key);
            StringBuilder keyInsert = new StringBuilder("\"").append(escapedKey).append("\" : ");
            if (target.children.size()>0) {
                keyInsert.insert(0, ',');
            }
            int insertPosInclusive = target.keyStartInclusive+target.length-1; //between last , and first }
            // Sub-index offsets are relative to the buffer and are rebased onto the splice point.
            for (JsonNode jsonNode : subIdx) {
                jsonNode.keyStartInclusive+=insertPosInclusive+keyInsert.length();
                jsonNode.valueStartInclusive+=insertPosInclusive+keyInsert.length();
            }
            // The new key node is widened backwards to cover its key prefix, matching the layout
            // serializeNode produces.
            keyNode.keyStartInclusive -= keyInsert.length();
            keyNode.length+=keyInsert.length();
            vm.insert(insertPosInclusive, keyInsert);
            vm.insert(insertPosInclusive + keyInsert.length(), vmUpdate);

            keyNode.childKey = key;
            keyNode.parent = target;
            target.children.put(key, keyNode);

            ListIterator<JsonNode> indexListIterator = index.listIterator();
            // Number of characters spliced in, prefix plus value text.
            int insertStartPos = keyInsert.length() +vmUpdate.length();
            boolean insertedPointInList = false;
            while (indexListIterator.hasNext()) {
                JsonNode jsonNode = indexListIterator.next();
                // Records enclosing the splice point are ancestors and grow; records at or after
                // it move right.
                if (jsonNode.keyStartInclusive < insertPosInclusive) { //this is a parent
                    if (jsonNode.keyStartInclusive + jsonNode.length > insertPosInclusive) {
                        jsonNode.length += insertStartPos;
                        jsonNode.valueLength += insertStartPos;
                    }
                } else { //a sibling or child
                    // The sub-index goes in just before the first record at or past the splice
                    // point, which keeps the list in text order.
                    if (!insertedPointInList && (jsonNode.keyStartInclusive >= insertPosInclusive)) {
                        indexListIterator.previous();
                        for (JsonNode subNode : subIdx) {
                            indexListIterator.add(subNode);
                        }
                        indexListIterator.next();
                        insertedPointInList = true;
                    }
                    if (jsonNode.keyStartInclusive >= insertPosInclusive) { //sibling :( make room
                        jsonNode.keyStartInclusive += insertStartPos;
                        jsonNode.valueStartInclusive += insertStartPos;
                    }
                }
            }
            // No later record exists, so the new nodes belong at the end.
            if (!insertedPointInList) {
                //hey there off the end
                for (JsonNode jsonNode : subIdx) {
                    index.add(jsonNode);
                }
            }
            return keyNode;
        }

        /**
         * Applies vval at indexHit. Null or JSONObject.NULL removes the node. A JSONObject is
         * merged key by key, recursing into existing keys and inserting missing ones, after a leaf
         * is first replaced by an empty object under the same key. Any other value over a leaf is
         * rewritten in place, and over an object node the key is removed and re-inserted at the
         * end of its parent.
         */
        public static void updateNode(StringBuilder vm, JsonNode indexHit, LinkedList<JsonNode> index, Object vval) throws JSONException {
            if (vval == null || vval == JSONObject.NULL)
                removeNode(vm, indexHit, index);
            else if (vval instanceof JSONObject) {
                JSONObject newValue = (JSONObject) vval;
                if (!indexHit.isJsonObject) {
                    //jsonnize the node
                    JsonNode parent = indexHit.parent;
                    removeNode(vm, indexHit, index);
                    indexHit = insertKey(vm, parent, index, indexHit.childKey, new JSONObject());
                }
                // Keys absent from newValue are left as they are, so this merges rather than
                // replaces.
                for (Iterator<?> iterator = newValue.keys(); iterator.hasNext(); ) {
                    String key = (String) iterator.next();
                    JsonNode node = (JsonNode) indexHit.children.get(key);
                    if (node == null) {
                        insertKey(vm, indexHit, index, key, newValue.opt(key));
                    } else {
                        updateNode(vm, node, index, newValue.opt(key));
                    }
                }
            } else if (!indexHit.isJsonObject) {
                replaceValue(vm, indexHit, index, vval);
            } else {
                //an object node becomes an atomic value: re-add it under the same key
                JsonNode parent = indexHit.parent;
                String childKey = indexHit.childKey;
                removeNode(vm, indexHit, index);
                insertKey(vm, parent, index, childKey, vval);
            }

        }

        /**
         * Overwrites only a leaf's value text, quoting and escaping strings and using toString
         * otherwise. When the length changes by delta, the leaf and the ancestors that enclose it
         * change length by delta, and every record starting after the leaf shifts by delta.
         * Example: replacing 1 with 100 gives delta 2.
         */
        static void replaceValue(StringBuilder vm, JsonNode indexHit, LinkedList<JsonNode> index, Object vval) {
            if (vval == null)
                throw new IllegalStateException("use removeIndexNode instead");
            if (vval instanceof JSONObject)
                throw new IllegalStateException("not supported");
            if (indexHit.isJsonObject)
                throw new IllegalStateException("only for atomic updates");
            String newValue;
            if (vval instanceof String)
                newValue = "\"" +escapeJson(vval.toString()) + "\"";
            else
                newValue = vval.toString();
            vm.replace(indexHit.valueStartInclusive, indexHit.valueStartInclusive+indexHit.valueLength, newValue);
            //also update index positions
            if (indexHit.valueLength != newValue.length()) {
                int delta = newValue.length()-indexHit.valueLength; //whatever couldve been in the node goes away
                //cheap approximation of intersection
                ListIterator<JsonNode> it = index.listIterator();
                while (it.hasNext()) {
                    JsonNode node = it.next();
                    // Earlier records that end before the leaf, such as previous siblings, fail
                    // the inner test and stay unchanged.
                    if (node.keyStartInclusive <= indexHit.keyStartInclusive) {
                        //parent or self
                        if (node.keyStartInclusive + node.length > indexHit.keyStartInclusive) {
                            //self or parent
                            node.length += delta;
                            node.valueLength+=delta;
                        }
                    } else if (node.keyStartInclusive > indexHit.keyStartInclusive) {
                        //sibling or child
                        node.keyStartInclusive += delta;
                        node.valueStartInclusive += delta;
                    }
                }
            }
        }

        static String escapeJson(String jsonKey) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0, length = jsonKey.length(); i < length; i++) {
                char c = jsonKey.charAt(i);
                switch (c) {
                    case '"':
                    case '\\':
                    case '/':
                        sb.append('\\').append(c);
                        break;
                    case '\t':
                        sb.append("\\t");
                        break;
                    case '\b':
                        sb.append("\\b");
                        break;
                    case '\n':
                        sb.append("\\n");
                        break;
                    case '\r':
                        sb.append("\\r");
                        break;
                    case '\f':
                        sb.append("\\f");
                        break;
                    default:
                        if (c <= 0x1F) {
                            sb.append(String.format("\\u%04x", (int) c));
                        } else {
                            sb.append(c);
                        }
                }
            }

            return sb.toString();
        }
    }

    /**
     * Each listener receives this section's path with the key, in the order the listeners were
     * added.
     */
    private void notifyChanged(final String p, final Object s) {
        for (ChangeListener cl : listeners) {
            cl.onChanged(this.path, p, s);
        }
    }

    public final void addListener(ChangeListener cl) {
        this.listeners.add(cl);
    }

    private void removeListener(ChangeListener cl) {
        this.listeners.remove(cl);
    }

    private static TaskQueue getSharedHelper() {
        return TaskQueue.getInstance();
    }

    /**
     * Only writes the parent reports as successful are announced.
     */
    @Override
    protected final boolean setValue(String path, Object s) {
        boolean result = super.setValue(path, s);
        if (result) {
            // Dropping the cached section makes the next getSection read the value just written.
            this.children.remove(path);
            //an empty object is not reported
            if (s !=null && s.getClass() == JSONObject.class) {
                JSONObject so = (JSONObject) s;
                if (so.length() == 0)
                    return result;
            }

            notifyChanged(path, s);
        }
        return result;
    }

    @Override
    public final JsonInterface parseJson(final String s) {
        ObservableJsonConfiguration tmp = null;
        try {
            tmp = new ObservableJsonConfiguration(s);
        } catch (JSONException e) {
            Logger.getRoot().forObject(this).logThrowable(e);
            tmp = new ObservableJsonConfiguration();
        }
        tmp.listeners = this.listeners;
        return tmp;
    }

    @Override
    protected final JsonInterface wrap(final JSONObject cval) {
        ObservableJsonConfiguration wrapped = new ObservableJsonConfiguration(cval);
        wrapped.listeners = this.listeners;
        return wrapped;
    }

    @Override
    public final JsonInterface getSection(String s, final String defaultValue) {
        if (this.children.containsKey(s)) {
            return this.children.get(s);
        }
        ObservableJsonConfiguration ret  = (ObservableJsonConfiguration) super.getSection(s, defaultValue);
        if (ret != null) {
            ret.path = Arrays.copyOf(this.path, this.path.length + 1);
            ret.path[this.path.length] = s;
            ret.listeners = this.listeners;
        }
        this.children.put(s, ret);
        return ret;
    }

    @Override
    public final JsonInterface fromJson(final JSONObject target) {
        ObservableJsonConfiguration ret = (ObservableJsonConfiguration) super.fromJson(target);
        ret.path = this.path;
        return ret;
    }

}
