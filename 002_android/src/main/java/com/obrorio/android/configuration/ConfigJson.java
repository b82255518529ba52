/*
 * Wraps one org.json object as a configuration store: typed getters and setters read and write a
 * single backing object, and a set of static helpers copies, walks, prunes, compares, diffs and
 * prints JSON trees. Every put method and remove end in setValue, which writes only when the new
 * value differs structurally from the stored one. getSection hands out wrappers built by wrap, and
 * the base wrap keeps the same sub-object, so edits through a section show up here. mergeAt and
 * mergeValues combine an ordered array of patch layers into a data object, lower indexes taking
 * precedence, and report what changed.
 */
package com.obrorio.android.configuration;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.obrorio.android.logging.Logger;

public class ConfigJson implements JsonInterface {
    /**
     * Backing object, held by reference as passed to the constructor; getJsonObject is the only
     * accessor that returns a deep copy of it.
     */
    private JSONObject json;

    /**
     * Lists key paths present in json1 but absent from json2, descending only where both sides
     * hold objects; keys found only in json2 and changed leaf values are not reported. Example:
     * json1 {a:{b:1,c:2},d:3} against json2 {a:{b:5}} gives [a,c] and [d], in json1's key order.
     */
    public static ArrayList<String[]> diffKeyPaths(JSONObject json1, JSONObject json2) {
        ArrayList<String[]> result = new ArrayList<String[]>();
        collectDiffPaths(new String[0], json1, json2, result);
        return result;
    }

    @Override
    public final String toJsonString() {
        return json.toString();
    }

    /**
     * Pretty form through stringify; toJsonString instead uses the library's own serialisation.
     */
    public final String toReadableJsonString() {
        return stringify(json);
    }

    public static String stringify(Object obj) {
        StringBuilder result = new StringBuilder();
        appendJson(result, obj);
        return result.toString();
    }

    /**
     * Recursive printer for objects and arrays that separates entries with ", " and writes keys as
     * "key" : value; both a Java null and JSONObject.NULL print as null.
     */
    private static void appendJson(StringBuilder result, Object obj) {
        if (obj == null || obj == JSONObject.NULL) {
            result.append("null");
        } else if (obj instanceof JSONObject) {
            JSONObject json = (JSONObject) obj;

            result.append("{");

            boolean isFirst = true;
            for (Iterator<String> iter = json.keys(); iter.hasNext(); ) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    result.append(", ");
                }
                String key = iter.next();
                Object value = json.opt(key);
                result.append("\"").append(key).append("\" : ");
                appendJson(result, value);
            }

            result.append("}");
        } else if (obj instanceof JSONArray) {
            JSONArray array = (JSONArray) obj;

            result.append("[");

            boolean isFirst = true;
            for (int i = 0; i < array.length(); i++) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    result.append(", ");
                }
                Object value = array.opt(i);
                appendJson(result, value);
            }

            result.append("]");
        } else if (obj instanceof String) {
            // String values, like keys above, are quoted but their characters are appended
            // unescaped.
            result.append("\"").append(obj).append("\"");
        } else {
            result.append(obj);
        }
    }

    private static void collectDiffPaths(String[] prefix, JSONObject json1, JSONObject json2, ArrayList<String[]> result) {
        for (Iterator<String> iter = json1.keys(); iter.hasNext(); ) {
            String key = iter.next();
            if (!json2.has(key)) {
                // Copies the prefix into an array one slot longer, and the next line fills that
                // last slot with the missing key.
                result.add(Arrays.copyOf(prefix, prefix.length + 1));
                result.get(result.size() - 1)[result.get(result.size() - 1).length - 1] = key;
            } else {
                JSONObject subJson1 = json1.optJSONObject(key);
                JSONObject subJson2 = json2.optJSONObject(key);
                // A key whose value is an object on one side only, or is a leaf on both, counts as
                // present and is not examined further.
                if (subJson1 != null && subJson2 != null) {
                    String[] newPrefix = Arrays.copyOf(prefix, prefix.length + 1);
                    newPrefix[newPrefix.length - 1] = key;
                    collectDiffPaths(newPrefix, subJson1, subJson2, result);
                }
            }
        }
    }

    /**
     * Public entry for copying that turns the checked JSONException from copyNode into a
     * RuntimeException.
     */
    public static Object deepCopy(Object jsonValue) {
        try {
            return copyNode(jsonValue);
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Builds fresh JSONObject and JSONArray containers at every level, while leaf values such as
     * strings, numbers and JSONObject.NULL are put into the copy as the same references.
     */
    private static Object copyNode(Object jsonValue) throws JSONException {
        if (jsonValue instanceof JSONObject) {
            JSONObject src = (JSONObject) jsonValue;
            JSONObject dst = new JSONObject();
            for (Iterator<String> iter = src.keys(); iter.hasNext(); ) {
                String key = iter.next();
                Object subValue = src.opt(key);
                if (subValue instanceof JSONObject || subValue instanceof JSONArray) {
                    dst.put(key, copyNode(subValue));
                } else {
                    dst.put(key, subValue);
                }
            }
            return dst;
        } else if (jsonValue instanceof JSONArray) {
            JSONArray src = (JSONArray) jsonValue;
            JSONArray dst = new JSONArray();
            for (int i = 0; i < src.length(); i++) {
                // Unlike the object branch, which uses opt, array elements are read with get,
                // which may throw JSONException.
                Object subValue = src.get(i);
                if (subValue instanceof JSONObject || subValue instanceof JSONArray) {
                    dst.put(copyNode(subValue));
                } else {
                    dst.put(subValue);
                }
            }
            return dst;
        } else {
            return jsonValue;
        }
    }

    /**
     * Follows path keys through nested objects and returns null as soon as a step is missing or is
     * not an object; a null or empty path returns root unchanged. Because every step uses
     * optJSONObject, a leaf at the last key also yields null: with {a:{b:1}}, path [a] gives {b:1}
     * but [a,b] gives null.
     */
    private static Object walkPath(JSONObject root, String[] path, int index) {
        while (path != null && index < path.length) {
            if (root == null) {
                return null;
            }
            root = root.optJSONObject(path[index++]);
        }
        return root;
    }

    public static Object getByPath(JSONObject config, String[] path) {
        return walkPath(config, path, 0);
    }

    /**
     * Walks path from index, creating an empty object for each missing step and returning the
     * innermost one. A step holding a non-object value makes optJSONObject return null, so that
     * value is replaced by a new empty object.
     */
    private static JSONObject getOrCreatePathFrom(JSONObject config, String[] path, int index) throws JSONException {
        while (path != null && (path.length - index) != 0) {
            String key = path[index];
            JSONObject subJSON = config.optJSONObject(key);
            if (subJSON == null) {
                subJSON = new JSONObject();
                config.put(key, subJSON);
            }
            config = subJSON;
            index++;
        }
        return config;
    }

    public static JSONObject getOrCreatePath(JSONObject config, String[] path) throws JSONException {
        return getOrCreatePathFrom(config, path, 0);
    }

    /**
     * Removes the value at the end of path, then prunes each parent object that became empty, from
     * the inside out. Example: removing [a,b] from {a:{b:1},c:2} first leaves a as {}, and that
     * empty a is then removed, giving {c:2}. A missing or non-object intermediate step leaves
     * everything unchanged.
     */
    public static void removePath(JSONObject jsonObject, String[] path) throws JSONException {
        if (path.length == 0) {
            // nothing to do
            return;
        } else if (path.length == 1) {
            jsonObject.remove(path[0]);
        } else {
            JSONObject subJSON = jsonObject.optJSONObject(path[0]);
            if (subJSON == null) {
                return;
            }

            // The recursion runs before the emptiness check, so deeper levels are pruned first and
            // their removal can empty this level.
            removePath(subJSON, Arrays.copyOfRange(path, 1, path.length));

            // check if inner object is empty, remove if so
            int keysCount = 0;
            for (Iterator<String> iter = subJSON.keys(); iter.hasNext(); ) {
                iter.next();
                keysCount++;
            }
            if (keysCount == 0) {
                jsonObject.remove(path[0]);
            }
        }
    }

    /**
     * Treats patch as a selector: the result holds only the keys named in patch that exist in
     * data, with an empty sub-selector meaning the whole subtree. Example: data {a:{b:1,c:2},d:3}
     * and patch {a:{b:{}}} give {a:{b:1}}, while patch {a:{}} gives a full copy of a. Every patch
     * value must be an object, or getJSONObject throws.
     */
    private static JSONObject mergeObjects(JSONObject data, JSONObject patch) throws JSONException {
        if (patch == null) {
            return (JSONObject) deepCopy(data);
        }

        // An empty selector selects nothing. Nested empty selectors never reach this line, because
        // the recursion below turns them into null and so copies the whole subtree.
        if (patch.length() == 0) {
            return new JSONObject();
        }

        JSONObject result = new JSONObject();

        for (Iterator<String> keysIterator = patch.keys(); keysIterator.hasNext(); ) {
            String key = keysIterator.next();
            Object old = data.opt(key);
            if (old != null) {
                // Keys missing from data are skipped. A stored JSONObject.NULL is not Java null,
                // so it is copied like any other leaf.
                JSONObject subNode = patch.getJSONObject(key);
                if (old instanceof JSONObject) {
                    JSONObject newSubObject = (JSONObject) old;
                    result.put(key, mergeObjects(newSubObject, subNode.length() == 0 ? null : subNode));
                } else if (subNode.length() > 0) {
                    continue;
                } else {
                    // arrays are copied as a whole
                    if (old instanceof JSONArray) {
                        result.put(key, deepCopy(old));
                    } else {
                        result.put(key, old);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Applies patch2 to layer layerIndex of patches and refreshes data1 from all layers, returning
     * the changed keys as copies, or null when nothing changed. For each key of patch2 the layer
     * is written first (JSONObject.NULL removes the key), then the layers are re-merged with
     * mergeValues. patch1Value is read before that write, so the branches below compare the old
     * layer value with the new one. patches[layerIndex], data1 and patch2 must be non-null.
     */
    public static JSONObject mergeAt(JSONObject data1, JSONObject[] patches, int layerIndex, JSONObject patch2, Logger logger) throws JSONException {
        JSONObject result = new JSONObject();
        JSONObject patch1 = patches[layerIndex];
        for (Iterator<String> patchNamesIter = patch2.keys(); patchNamesIter.hasNext(); ) {
            String name = patchNamesIter.next();
            Object value1 = data1.opt(name);
            Object patch1Value = patch1.opt(name);
            Object patch2Value = patch2.opt(name);

            if (value1 instanceof JSONObject && patch2Value instanceof JSONObject) {
                // merge them one level deeper
                // check that the lower patch layers don't hold a non-object value here

                boolean canUseDeepMerge = true;
                // Only layers below layerIndex are checked. A leaf in any of them stops the
                // object-level recursion for this key, and the whole value is re-merged instead.
                for (int i = 0; i < layerIndex; i++) {
                    if (patches[i] == null) {
                        continue;
                    }

                    Object previousPatchValue = patches[i].opt(name);
                    if (previousPatchValue != null && !(previousPatchValue instanceof JSONObject)) {
                        // a previous patch layer has another type, no deep merge
                        canUseDeepMerge = false;
                        break;
                    }
                }
                if (canUseDeepMerge) {
                    // The sub-layer is created at this level so that the recursive call, given the
                    // sub-objects of each layer, has a non-null patch1 to write into.
                    if (patches[layerIndex].optJSONObject(name) == null) {
                        patches[layerIndex].put(name, new JSONObject()); // materialize missed subobject on the patch level if absent
                    }
                    JSONObject merged = mergeAt((JSONObject) value1, optJsonObjects(patches, name), layerIndex, (JSONObject) patch2Value, logger);
                    if (merged != null) {
                        result.put(name, merged);
                    }
                    continue;
                }
            }

            // The layer is updated before any mergeValues call below, so the merged value already
            // reflects patch2.
            if (patch2Value == JSONObject.NULL) {
                patch1.remove(name);
            } else {
                patch1.put(name, patch2Value);
            }

            // A key new to both data and layer gets separate deep copies in result and data1, so
            // the two never share nodes; a JSONObject.NULL patch for such a key changes nothing.
            if (value1 == null && patch1Value == null) {
                // a new key: store a copy of the patch2 value
                if (patch2Value != null && patch2Value != JSONObject.NULL) {
                    result.put(name, deepCopy(patch2Value));
                    data1.put(name, deepCopy(patch2Value));
                }
            } else if (value1 == null && patch1Value != null) {
                // no data value, but there is a patch value
                logger.logThrowable(new RuntimeException("unexpected behavior"));
                // Data lacks a key that the layer already holds; the event is logged as a
                // throwable, and data is still rebuilt from all layers.
                Object merged = mergeValues(optValues(patches, name));
                data1.put(name, merged);
                result.put(name, deepCopy(merged));
            } else if (value1 != null && patch1Value == null) {
                if (patch2Value == JSONObject.NULL) {
                    // removing a key affects result nothing
                } else {
                    // replacing an original value in data
                    Object merged = mergeValues(optValues(patches, name));
                    data1.put(name, merged);
                    result.put(name, deepCopy(merged));
                }
            } else if (value1.getClass() != patch1Value.getClass()) {
                // data and patch layer values have different types
                if (value1 instanceof JSONObject && patch2Value instanceof JSONObject) {
                    // When the data and old layer value differ in class, data1 is rebuilt only
                    // when both the data value and patch2 are objects; otherwise data1 and result
                    // are left untouched for this key.
                    JSONObject merged = (JSONObject) mergeValues(optValues(patches, name));
                    data1.put(name, merged);                    // update original data
                    result.put(name, deepCopy(merged));
                }
            } else if (patch1Value == patch2Value || patch1Value.equals(patch2Value)) {
                // patch layer value unchanged, result not affected
            } else {
                // patch layer value changed, merge the layers in order
                Object merged = mergeValues(optValues(patches, name));
                data1.put(name, merged);
                result.put(name, deepCopy(merged));
            }
        }

        // Callers, including the recursion at the object step, use null to mean no change at this
        // level.
        if (result.length() == 0) {
            return null;
        }

        return result;
    }

    /**
     * Collects each layer's sub-object under name, keeping the layer count and putting null where
     * a layer is null or has no object there.
     */
    private static JSONObject[] optJsonObjects(JSONObject[] patches, String name) {
        JSONObject[] result = new JSONObject[patches.length];
        for (int i = 0; i < patches.length; i++) {
            result[i] = patches[i] != null ? patches[i].optJSONObject(name) : null;
        }
        return result;
    }

    /**
     * Collects each layer's value under name, keeping positions, with null for any entry that is
     * not an object.
     */
    private static Object[] optValues(Object[] patches, String name) {
        Object[] result = new Object[patches.length];
        for (int i = 0; i < patches.length; i++) {
            result[i] = patches[i] instanceof JSONObject ? ((JSONObject) patches[i]).opt(name) : null;
        }
        return result;
    }

    /**
     * Merges values ordered from highest to lowest priority. The first non-null decides: a leaf is
     * returned as a copy, while an object starts a result to which each later object only adds
     * keys not already present, each merged recursively across all layers. Example: [{a:1},
     * {a:2,b:3}] gives {a:1,b:3}; [5, {x:1}] gives 5; [{x:1}, 5] gives {x:1}; all nulls give null.
     */
    public static Object mergeValues(Object[] valuesOrdered) throws JSONException {
        JSONObject result = null;
        for (Object order : valuesOrdered) {
            if (order == null) {
                continue;
            }

            // Once an object result exists, later leaves are ignored.
            if (!(order instanceof JSONObject)) {
                if (result == null) {
                    return deepCopy(order);
                } else {
                    continue;
                }
            }

            JSONObject subNode = (JSONObject) order;
            if (result == null) {
                result = new JSONObject();
            }
            for (Iterator<String> namesIter = subNode.keys(); namesIter.hasNext(); ) {
                String name = namesIter.next();
                // The first layer to contribute a key merges it across every layer at once, so
                // later layers must not redo it.
                if (result.has(name)) {
                    continue;
                }
                result.put(name, mergeValues(optValues(valuesOrdered, name)));
            }
        }
        return result;
    }

    /**
     * Keeps the given object itself, so outside changes to it remain visible here.
     */
    public ConfigJson(JSONObject json) {
        this.json = json;
    }

    /**
     * Parses the text and throws JSONException when it is not a JSON object.
     */
    public ConfigJson(String json) throws JSONException {
        this.json = new JSONObject(json);
    }

    public ConfigJson() {
        this.json = new JSONObject();
    }

    /**
     * Returns a deep copy, so changes to it do not reach this configuration.
     */
    public final JSONObject getJsonObject() {
        return (JSONObject) deepCopy(json);
    }

    /**
     * Invalid text is logged and replaced by an empty configuration rather than thrown.
     */
    protected JsonInterface parseJson(String fragment) {
        try {
            return new ConfigJson(fragment);
        } catch (JSONException ex) {
            logError(ex);
            return new ConfigJson();
        }
    }

    /**
     * The base version wraps the same fragment without copying; getSection and putJsonObject go
     * through it.
     */
    protected JsonInterface wrap(JSONObject fragment) {
        return new ConfigJson(fragment);
    }

    /**
     * Returns a new wrapper holding only the parts of this configuration that the patch selects,
     * as described at mergeObjects.
     */
    @Override
    public JsonInterface fromJson(JSONObject patch) {
        try {
            return wrap(mergeObjects(json, patch));
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
    }

    public final JsonEditor asDocument() throws JSONException {
        return new JsonEditor(json);
    }

    @Override
    public final Set keys() {
        // Copies the key names into a new set, so changing the set does not touch the stored
        // object.
        Iterator keys = json.keys();
        Set res = new HashSet();
        while (keys.hasNext()) {
            res.add((String) keys.next());
        }
        return res;
    }

    @Override
    public final boolean hasObject(String name) {
        // True only when the value under name is a JSONObject; arrays, leaves and JSONObject.NULL
        // give false.
        return json.has(name) && json.optJSONObject(name) != null;
    }

    @Override
    public final void remove(String key) {
        // Passing null to setValue removes the key, and nothing happens when it is already absent.
        setValue(key, null);
    }

    @Override
    public final boolean containsKey(String key) {
        return json.has(key);
    }

    @Override
    public final boolean isEqualTo(JsonInterface other, JSONObject selector) {
        try {
            if (other instanceof ConfigJson) {
                // Only another ConfigJson can be compared; any other JsonInterface throws.
                return isEqualTo(json, ((ConfigJson) other).json, selector);
            } else {
                throw new RuntimeException("please implement");
            }
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * A null selector compares the whole trees structurally; an empty selector matches everything.
     * Each selector key must map to an object: an empty one compares the two leaf values, a
     * non-empty one compares the two sub-objects with it recursively. A side without an object at
     * a key is treated as null.
     */
    private static boolean isEqualTo(JSONObject thisJSON, JSONObject otherJSON, JSONObject selector) throws JSONException {
        if (selector == null) {
            return valuesEqual(thisJSON, otherJSON);
        }
        if (selector.length() == 0) {
            return true;
        }

        for (Iterator<String> keysIterator = selector.keys(); keysIterator.hasNext(); ) {
            String key = keysIterator.next();

            JSONObject subNode = selector.getJSONObject(key);

            Object thisValue = null;
            if (thisJSON != null) {
                thisValue = thisJSON.opt(key);
            }

            Object otherValue = null;
            if (otherJSON != null) {
                otherValue = otherJSON.opt(key);
            }

            // For a leaf, the subtree call after this block receives an empty selector and so
            // returns true, leaving the result to this comparison.
            if (subNode.length() == 0) {
                // compare leaf
                if (!valuesEqual(thisValue, otherValue)) {
                    return false;
                }
            }

            // compare subtree
            if (!isEqualTo(thisJSON == null ? null : thisJSON.optJSONObject(key), otherJSON == null ? null : otherJSON.optJSONObject(key), subNode)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Central write path: returns true only when the stored value changed. A JSONException from
     * put is logged and reported as no change.
     */
    protected boolean setValue(String name, Object value) {
        Object oldValue = json.opt(name);
        try {
            // Structural comparison lets an equal but separately built array or object skip the
            // write; a null value with the key already absent also reports false.
            if (!valuesEqual(oldValue, value)) {
                if (value != null) {
                    json.put(name, value);
                } else {
                    json.remove(name);
                }
                return true;
            }
            return false;
        } catch (JSONException ex) {
            logError(ex);
            return false;
        }
    }

    /**
     * Returns the stored value when it is an instance of the requested class, otherwise def, which
     * also covers an absent key and JSONObject.NULL. Integer and Long are converted for each
     * other, Long only within int range: a stored 3000000000 read as Integer returns def.
     */
    private Object getTyped(String name, Object def, Class constructor) {
        Object result = def;
        if (json.has(name)) {
            try {
                Object tempResult = json.get(name);
                if (constructor.isInstance(tempResult)) {
                    result = tempResult;
                } else if (constructor == Integer.class && tempResult instanceof Long) {
                    Long longRes = (Long) tempResult;
                    if (longRes >= Integer.MIN_VALUE && longRes <= Integer.MAX_VALUE) {
                        result = longRes.intValue();
                    }
                } else if (constructor == Long.class && tempResult instanceof Integer) {
                    result = ((Integer) tempResult).longValue();
                }
            } catch (JSONException ex) {
                logError(ex);
            }
        }
        return result;
    }

    @Override
    public final Boolean getBoolean(String name, Boolean def) {
        return (Boolean) getTyped(name, def, Boolean.class);
    }

    @Override
    public JsonInterface getSection(String name, String def) {
        JsonInterface result = null;
        // JSONObject.NULL is treated as absent; a non-object value makes getJSONObject throw,
        // which is logged, and the method then falls back to def.
        if (json.has(name) && json.opt(name) != JSONObject.NULL) {
            try {
                JSONObject obj = json.getJSONObject(name);
                result = wrap(obj);
            } catch (JSONException ex) {
                logError(ex);
            }
        }
        // The parsed default is stored under name, so a later call returns it and a non-object
        // value there is overwritten. This cast holds only while parseJson returns a ConfigJson.
        if (result == null && def != null) {
            result = parseJson(def);
            setValue(name, ((ConfigJson) result).json);
        }
        return result;
    }

    @Override
    public final Object getObject(String name, Object def) {
        // Absent keys and JSONObject.NULL give def, objects give a section using def as its
        // default text, arrays give null, and other leaves come back as stored.
        Object res = json.opt(name);
        if (res == null || res == JSONObject.NULL) {
            res = def;
        } else if (res instanceof JSONObject) {
            res = getSection(name, (String) def);
        } else if (res instanceof JSONArray) {
            res = null;
        }
        return res;
    }

    @Override
    public final Object[] getArray(String name, Object[] defArray, Class constructor) {
        Object[] result = null;

        // Resolved before the key is looked up, so an unsupported element class throws even when
        // the key is absent.
        ArrayElementType constructorElementType = elementTypeOf(constructor);

        if (json.has(name)) {
            try {
                // A non-array value under name throws here; the error is logged and defArray is
                // returned.
                JSONArray array = json.getJSONArray(name);
                result = (Object[]) Array.newInstance(constructor, array.length());
                for (int i = 0; i < array.length(); i++) {
                    Object tempResult = array.get(i);
                    // support Long in Integer arrays and vice versa
                    if (tempResult instanceof Integer && constructorElementType == ArrayElementType.E_OK_LONG) {
                        tempResult = (long) ((Integer) tempResult);
                    } else if (tempResult instanceof Long && constructorElementType == ArrayElementType.E_OK_INT) {
                        tempResult = ((Long) tempResult).intValue();
                    } else if ((tempResult instanceof Integer || tempResult instanceof Long) && constructor == Double.class) {
                        // the parser keeps a whole number such as 2.0 as an integer
                        tempResult = ((Number) tempResult).doubleValue();
                    }
                    result[i] = tempResult;
                }
            } catch (JSONException ex) {
                logError(ex);
            }
        }
        if (result == null) {
            result = defArray;
        }
        return result;
    }

    @Override
    public final Integer getInteger(String name, Integer def) {
        return (Integer) getTyped(name, def, Integer.class);
    }

    @Override
    public final Long getLong(String name, Long def) {
        return (Long) getTyped(name, def, Long.class);
    }

    /**
     * Appends one element to the array stored under name. A non-array value there is replaced by a
     * new one-element array.
     */
    public final void putObject(String name, Object object) {
        // rejects unsupported element types
        elementTypeOf(object.getClass());
        try {
            JSONArray res = json.optJSONArray(name);
            if (res == null) {
                res = new JSONArray();
            } else {
                // Rebuilding the array from its text gives a distinct copy, so the stored array is
                // not changed in place and setValue compares the old and new contents.
                res = new JSONArray(res.toString());
            }
            res.put(object);
            setValue(name, res);
        } catch (JSONException ex) {
            logError(ex);
        }
    }

    @Override
    public final void putString(String name, String value) {
        setValue(name, value);
    }

    @Override
    public final void putBoolean(String name, Boolean value) {
        setValue(name, value);
    }

    @Override
    public final void putInteger(String name, Integer value) {
        setValue(name, value);
    }

    @Override
    public final void putLong(String name, Long value) {
        setValue(name, value);
    }


    @Override
    public final void putJsonObject(String name, JSONObject value) {
        // Goes through wrap, so the object stored is the one the wrapper holds; with the base wrap
        // that is value itself.
        setValue(name, ((ConfigJson) wrap(value)).json);
    }

    public final void putJsonArray(String name, JSONArray value) {
        setValue(name, value);
    }

    /**
     * The check uses the array's declared component class, so an Object[] is rejected even when it
     * holds only strings.
     */
    @Override
    public final void putArray(String name, Object[] array) {
        // rejects unsupported element types
        elementTypeOf(array.getClass().getComponentType());
        JSONArray res = new JSONArray();
        for (Object elem : array) {
            res.put(elem);
        }
        setValue(name, res);
    }

    @Override
    public final String getString(String name, String def) {
        return (String) getTyped(name, def, String.class);
    }

    /**
     * A stored Double is returned directly; otherwise an Integer or Long is widened, so a stored 2
     * reads as 2.0, and anything else gives defVal.
     */
    public final Double getDouble(String key, Double defVal) {
        Double res = (Double) getTyped(key, null, Double.class);
        if (res == null) {
            Long longRes = getLong(key, null);
            if (longRes != null) {
                return longRes.doubleValue();
            }
            res = defVal;
        }
        return res;
    }

    public final void putDouble(String key, Double value) {
        setValue(key, value);
    }

    /**
     * Reports through the root logger scoped to this instance.
     */
    private void logError(Throwable ex) {
        Logger.getRoot().forObject(this).logThrowable(ex);
    }

    /**
     * Element classes accepted in arrays; the int and long kinds drive the Integer and Long
     * conversions in getArray.
     */
    enum ArrayElementType {
        E_OK_INT,
        E_OK_LONG,
        E_OK_OTHER,
    }

    /**
     * Structural equality: classes must match exactly, so Integer 1 and Long 1 differ. Arrays
     * compare element by element in order, objects by key count and per key value, with
     * JSONObject.NULL counted as null. Other values fall back to equals.
     */
    private static boolean valuesEqual(Object obj1, Object obj2) throws JSONException {
        if (obj1 == obj2) {
            return true;
        }
        if (obj1 == null && obj2 != null) {
            return false;
        }
        if (obj1 != null && obj2 == null) {
            return false;
        }
        if (obj1.getClass() != obj2.getClass()) {
            return false;
        }

        if (obj1 instanceof JSONArray) {
            JSONArray array1 = (JSONArray) obj1;
            JSONArray array2 = (JSONArray) obj2;
            if (array1.length() != array2.length()) {
                return false;
            }

            for (int i = 0; i < array1.length(); i++) {
                if (!valuesEqual(array1.get(i), array2.get(i))) {
                    return false;
                }
            }
            return true;
        }

        if (obj1 instanceof JSONObject) {
            JSONObject json1 = (JSONObject) obj1;
            JSONObject json2 = (JSONObject) obj2;
            if (json1.length() != json2.length()) {
                return false;
            }
            for (Iterator<String> json1Iterator = json1.keys(); json1Iterator.hasNext(); ) {
                String key = json1Iterator.next();
                if (!json2.has(key)) {
                    return false;
                }
                Object value1 = json1.get(key);
                Object value2 = json2.get(key);
                // Mapping NULL to null lets a NULL entry equal only another NULL, without calling
                // equals on it.
                if (value1 == JSONObject.NULL) {
                    value1 = null;
                }
                if (value2 == JSONObject.NULL) {
                    value2 = null;
                }
                if (!valuesEqual(value1, value2)) {
                    return false;
                }
            }
            return true;
        }

        return obj1.equals(obj2);
    }


    /**
     * Accepts String, Double, Boolean, Integer and Long, and throws IllegalArgumentException for
     * any other class.
     */
    private static ArrayElementType elementTypeOf(Class<?> klass) {
        if (klass == String.class || klass == Double.class || klass == Boolean.class) {
            return ArrayElementType.E_OK_OTHER;
        } else if (klass == Integer.class) {
            return ArrayElementType.E_OK_INT;
        } else if (klass == Long.class) {
            return ArrayElementType.E_OK_LONG;
        } else {
            throw new IllegalArgumentException("type is not supported for the arrays");
        }
    }
}
