/*
 * Wraps one mutable JSONObject behind JsonInterface, with typed getters and setters that coerce
 * between int, long and double, plus filtered deep copies and filtered equality checks. It also
 * has static helpers that merge a priority-ordered list of JSON scopes. Every setter in this class
 * writes through set, which compares the old and new values structurally and removes the key when
 * given null. Wrappers returned by getJson share the wrapped tree, while toJSONObject and
 * cloneFiltered hand out deep copies made by cloneJSON. getMergedJSON builds a merged view in
 * which lower scope indexes win, and updateMergedJSON applies an update to one scope, patches that
 * view in place and returns only the affected keys.
 */
package com.obrorio.android.configuration;

import com.obrorio.android.logger.Logger;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DummyJson implements JsonInterface {
    /**
     * The wrapped object; getJson children and objects passed to setJson share references with it,
     * so changes made through them land in this tree.
     */
    private JSONObject obj;

    /**
     * Malformed text propagates JSONException to the caller, unlike factory(String), which falls
     * back to an empty object.
     */
    public DummyJson(String result) throws JSONException {
        this.obj = new JSONObject(result);
    }

    public DummyJson() {
        this.obj = new JSONObject();
    }

    /**
     * Keeps the given object itself rather than a copy, so later edits on either side are visible
     * to both.
     */
    public DummyJson(JSONObject obj) {
        this.obj = obj;
    }

    @Override
    public JsonInterface cloneFiltered(JSONObject filter) {
        try {
            return this.factory(cloneFiltered(this.obj, filter));
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * A null filter copies everything, while an empty filter at this level copies nothing. One
     * level down, an empty child filter is turned into null, so it selects the whole subtree.
     * Example: filter {"a":{}, "b":{"c":{}}} on {"a":[1], "b":{"c":1, "d":2}, "e":3} yields
     * {"a":[1], "b":{"c":1}}.
     */
    private static JSONObject cloneFiltered(JSONObject toClone, JSONObject filter) throws JSONException {
        if (filter == null) {
            return (JSONObject) cloneJSON(toClone);
        }

        if (filter.length() == 0) {
            return new JSONObject();
        }

        JSONObject ret = new JSONObject();

        Iterator<String> filterIter = filter.keys();
        while (filterIter.hasNext()) {
            String filterKey = filterIter.next();
            Object valueToClone = toClone.opt(filterKey);
            // Keys named by the filter but absent here are skipped, not written as null.
            if (valueToClone == null) {
                continue;
            }
            JSONObject childFilter = filter.getJSONObject(filterKey);
            if (valueToClone instanceof JSONObject) {
                JSONObject clonedValue = cloneFiltered((JSONObject) valueToClone, childFilter.length() == 0 ? null : childFilter);
                ret.put(filterKey, clonedValue);
            } else {
                // A non-object value cannot satisfy a non-empty sub-filter, so it is dropped
                // rather than copied.
                if (childFilter.length() > 0) {
                    continue;
                }
                // Arrays are deep-copied so the result shares no mutable container with this tree;
                // scalars are stored as they are.
                if (valueToClone instanceof JSONArray) {
                    ret.put(filterKey, cloneJSON(valueToClone));
                } else {
                    ret.put(filterKey, valueToClone);
                }
            }
        }

        return ret;
    }

    @Override
    public String getString(String key, String defaultValue) {
        // A value of another type, including JSONObject.NULL, yields the default; see get for the
        // numeric conversions.
        return (String) get(key, defaultValue, String.class);
    }

    @Override
    public void setString(String key, String value) {
        set(key, value);
    }

    @Override
    public boolean contains(String key) {
        return obj.has(key);
    }

    @Override
    public Integer getInteger(String key, Integer defaultValue) {
        // A stored Long is narrowed only when it fits in an int, so a stored 3000000000 gives the
        // default.
        return (Integer) get(key, defaultValue, Integer.class);
    }

    @Override
    public void setInteger(String key, Integer value) {
        set(key, value);

    }

    @Override
    public Long getLong(String key, Long defaultValue) {
        return (Long) get(key, defaultValue, Long.class);
    }

    @Override
    public void setLong(String key, Long value) {
        set(key, value);
    }

    @Override
    public void setJson(String key, JSONObject json) {
        // factory(JSONObject) in this class wraps without copying, so the caller's object itself
        // becomes the child. If the existing child is structurally equal, set keeps the stored one
        // instead.
        JsonInterface ret = this.factory(json);
        set(key, ((DummyJson) ret).obj);
    }

    @Override
    public void setArray(String key, JSONArray array) {
        set(key, array);
    }

    /**
     * Returns a wrapper around the live child, or null when the key is absent and no default is
     * given.
     */
    @Override
    public JsonInterface getJson(String key, String defaultJson) {
        JsonInterface ret = null;
        if (obj.has(key)) {
            try {
                JSONObject child = obj.getJSONObject(key);
                ret = factory(child);
            } catch (JSONException ex) {
                // A key holding a non-object makes getJSONObject throw; that is logged and treated
                // as missing, so a default then overwrites that value.
                logException(ex);
            }
        }
        if (ret == null && defaultJson != null) {
            // An unparsable default is logged by factory and replaced by an empty object. That
            // object is still stored under the key and shared with the returned wrapper.
            ret = this.factory(defaultJson);
            set(key, ((DummyJson) ret).obj);
        }
        return ret;
    }

    private void logException(Throwable ex) {
        // Logs through a child logger created for this instance; callers continue with defaults or
        // no-ops after logging.
        Logger.getRootLogger().createChildLogger(this).e(ex);
    }

    @Override
    public Set<String> getKeys() {
        // Copies the keys into a HashSet, so the caller may modify the result freely; its
        // iteration order is not that of the JSON.
        Iterator<String> keys = obj.keys();

        Set<String> ret = new HashSet<>();

        while (keys.hasNext()) {
            String key = keys.next();
            ret.add(key);
        }

        return ret;
    }

    /**
     * Classifies the element classes accepted for arrays; the INT and LONG cases tell getArray
     * which numeric conversion to apply.
     */
    private enum TypeCheck {
        E_OK_INT,
        E_OK_LONG,
        E_OK_OTHER
    }

    @Override
    public <T> T[] getArray(String key, T[] defaultValue, Class<T> tClass) {
        // Runs before the lookup, so an unsupported class throws IllegalArgumentException even
        // when the key is missing.
        TypeCheck type = this.arrayTypeCheckHelper(tClass);
        T[] result = null;
        if (this.obj.has(key)) {
            try {
                // Throws when the value is not an array; that is logged and the default is
                // returned.
                JSONArray array = this.obj.getJSONArray(key);

                result = (T[]) Array.newInstance(tClass, array.length());

                for (int i = 0; i < array.length(); ++i) {
                    Object obj = array.get(i);
                    // The parser may store whole numbers as Integer or Long, so each element is
                    // converted to the requested numeric class. Long to int uses intValue, which
                    // keeps only the low 32 bits.
                    if (obj instanceof Integer && type == TypeCheck.E_OK_LONG) {
                        obj = (long)(Integer) obj;
                    } else if (obj instanceof Long && type == TypeCheck.E_OK_INT) {
                        obj = ((Long)obj).intValue();
                    } else if ((obj instanceof Integer || obj instanceof Long) && tClass == Double.class) {
                        // the parser keeps a whole number such as 2.0 as an integer
                        obj = ((Number)obj).doubleValue();
                    }
                    result[i] = (T)obj;
                }
            } catch (JSONException ex) {
                logException(ex);
            }
        }

        // Stays null only when the key is missing or reading it failed.
        if (result == null) {
            return defaultValue;
        }

        return result;
    }

    /**
     * Walks the path through nested objects and returns the node at its end; a null or empty path
     * returns sdkJson itself.
     */
    public static Object getAtPath(JSONObject sdkJson, String path[]) {
        return getAtPath(sdkJson, path, 0);
    }

    private static Object getAtPath(JSONObject sdkJson, String path[], int pathStartIdx) {
        if (path == null || pathStartIdx >= path.length) {
            return sdkJson;
        }

        if (sdkJson == null) {
            return null;
        }

        // optJSONObject yields null for a missing key or a non-object value, and the walk then
        // ends in null. Example: path {a, b} on {a:{b:5}} returns null, while on {a:{b:{}}} it
        // returns the inner {}.
        JSONObject child = sdkJson.optJSONObject(path[pathStartIdx]);
        return DummyJson.getAtPath(child, path, pathStartIdx + 1);
    }

    /**
     * Accepts String, Double, Boolean, Integer and Long; any other class throws.
     */
    private<T> TypeCheck arrayTypeCheckHelper(Class<T> tClass) {
        if (tClass == String.class || tClass == Double.class || tClass == Boolean.class) {
            return TypeCheck.E_OK_OTHER;
        }

        if (tClass == Integer.class) {
            return TypeCheck.E_OK_INT;
        }

        if (tClass == Long.class) {
            return TypeCheck.E_OK_LONG;
        }

        throw new IllegalArgumentException("type is not supported for the arrays");
    }

    @Override
    public <T> void setArray(String key, T[] value) {
        // Checks the declared component type of the Java array, not the classes of its elements; a
        // null array throws NullPointerException at getClass.
        this.arrayTypeCheckHelper((Class<T>)value.getClass().getComponentType());
        JSONArray array = new JSONArray();

        for (Object item : value) {
            array.put(item);
        }

        set(key, array);
    }

    @Override
    public <T> void appendArray(String key, T value) {
        // Checks the runtime class of value, so a null value throws NullPointerException before
        // anything is stored.
        this.arrayTypeCheckHelper((Class<T>) value.getClass());
        try {
            JSONArray array = this.obj.optJSONArray(key);
            if (array == null) {
                array = new JSONArray();
            } else {
                // Copies the existing array by reserializing it, so the array held by this object
                // is never mutated in place and set sees a changed value. A non-array value under
                // the key is replaced by a one-element array.
                array = new JSONArray(array.toString());
            }
            array.put(value);
            this.set(key, array);
        } catch (JSONException ex) {
            this.logException(ex);
        }

    }

    @Override
    public Double getDouble(String key, Double defaultValue) {
        // Asks for an exact Double first; whole numbers stored as Integer or Long fall back to
        // getLong, so a stored 2 returns 2.0.
        Double doubleret = (Double) get(key, null, Double.class);
        if (doubleret == null) {
            Long longret = getLong(key, null);
            if (longret != null) {
                return (double)longret;
            }

            return defaultValue;
        }

        return doubleret;
    }

    @Override
    public void setDouble(String key, Double value) {
        set(key, value);
    }

    @Override
    public JSONObject toJSONObject() {
        // Deep copy, so edits to the result never reach this object.
        return (JSONObject) cloneJSON(this.obj);
    }

    /**
     * Lists the key paths present in oldJson but missing from newJson. Example: old {a:{b:1, c:2},
     * d:3} and new {a:{b:1}} give [[a, c], [d]].
     */
    public static ArrayList<String[]> getRemovedPaths(JSONObject oldJson, JSONObject newJson) {
        ArrayList<String[]> removedPaths = new ArrayList<String[]>();
        String[] currentPath = new String[0];
        DummyJson.getRemovedPaths(currentPath, oldJson, newJson, removedPaths);

        return removedPaths;
    }

    /**
     * Take an input path such as: {a1, a2, a3, ...} and:
     *  - remove the structure as specified by the path
     *  - if a given container is empty - remove it
     *
     * examples:
     *   path{a} removes "a" from the json {a: "b"} and leaves {}
     *   path{a} removes "a" from the json {a: "b", c : "d"} and leaves {c: "d"}
     *   path {a, b} removes "b" from the json {a: {b : "c", d: "e"} } and leaves {a : {d: "e"} }
     *   path {a, b} removes "b" from the json {a: {b : "c"} } and leaves {}
     *
     * @param sdkJson input json object that needs to modified
     * @param path The structure to remove as specified the a path
     * @throws JSONException
     */
    public static void removePathAndEmptyParents(JSONObject sdkJson, String[] path) throws JSONException {
        if (path.length == 0) {
            return;
        }

        if (path.length == 1) {
            String key = path[0];
            sdkJson.remove(key);
        } else {
            // A missing or non-object intermediate ends the removal without changes.
            JSONObject child = sdkJson.optJSONObject(path[0]);
            if (child != null) {
                DummyJson.removePathAndEmptyParents(child, Arrays.copyOfRange(path, 1, path.length));
                // Counts the keys that remain after the nested removal. A child that was already
                // empty is removed as well: path {a, b} on {a:{}} leaves {}. The root sdkJson
                // itself is only emptied, never removed.
                Iterator<String> i = child.keys();
                int cnt = 0;
                while (i.hasNext()) {
                    i.next();
                    cnt += 1;
                }

                if (cnt == 0) {
                    sdkJson.remove(path[0]);
                }
            }
        }
    }

    /**
     * Parallel to jsons: entry i is the object under key in scope i, or null when that scope is
     * null, lacks the key or holds a non-object there.
     */
    private static JSONObject[] getJsonChildren(JSONObject []jsons, String key) {
        JSONObject ret[] = new JSONObject[jsons.length];

        for (int i = 0; i < jsons.length; ++i) {
            JSONObject child = jsons[i] == null ? null : jsons[i].optJSONObject(key);
            ret[i] = child;
        }

        return ret;
    }

    /**
     * Like getJsonChildren but keeps any value type, so getMergedJSON can see scalars and arrays;
     * a non-object scope gives null.
     */
    private static Object[] getChildren(Object[] jsons, String key) {
        Object ret[] = new Object[jsons.length];

        for (int i = 0; i < jsons.length; ++i) {
            Object json = jsons[i];
            Object child = null;
            if (json instanceof JSONObject) {
                child = ((JSONObject)json).opt(key);
            }
            ret[i] = child;
        }

        return ret;
    }

    /**
     * Applies update to scope jsons[scopeToUpdateIdx] and patches merged in place to follow
     * getMergedJSON(jsons). It returns a new object holding only the updated keys with their new
     * merged values. Lower indexes have priority, and JSONObject.NULL in update deletes the key
     * from the scope. merged and the target scope must be non-null and in step with each other.
     */
    public static JSONObject updateMergedJSON(JSONObject merged, JSONObject[] jsons, int scopeToUpdateIdx, JSONObject update, Logger logger) throws JSONException {
        JSONObject ret = new JSONObject();

        JSONObject scopeToUpdate = jsons[scopeToUpdateIdx];

        Iterator<String> keys = update.keys();
        while (keys.hasNext()) {
            String key = keys.next();

            Object oldMergedValue = merged.opt(key);
            Object oldScopeValue = scopeToUpdate.opt(key);
            Object newScopeValue = update.opt(key);


            // Two objects are merged key by key through recursion unless a higher-priority scope
            // holds a non-object under this key. In that case the whole value comes from that
            // scope, so the object path is not used.
            if (oldMergedValue instanceof JSONObject && newScopeValue instanceof JSONObject) {

                boolean hasNonJson = false;

                for (int i = 0; i < scopeToUpdateIdx; ++i) {
                    if (jsons[i] == null)
                        continue;

                    Object child = jsons[i].opt(key);
                    if (child != null && !(child instanceof JSONObject)) {
                        hasNonJson = true;
                        break;
                    }
                }

                if (!hasNonJson) {

                    // Gives the scope an empty object when it lacks one, replacing any non-object
                    // value, so the recursion writes into this scope's own tree.
                    if (jsons[scopeToUpdateIdx].optJSONObject(key) == null) {
                        jsons[scopeToUpdateIdx].put(key, new JSONObject());
                    }

                    // getJsonChildren keeps the scopes aligned by index, so scopeToUpdateIdx still
                    // names the same scope one level down.
                    JSONObject keyResult = updateMergedJSON(
                            (JSONObject) oldMergedValue,
                            DummyJson.getJsonChildren(jsons, key),
                            scopeToUpdateIdx,
                            (JSONObject) newScopeValue,
                            logger);
                    ret.put(key, keyResult);
                    continue;
                }
            }

            // The scope is written before the merged value is recomputed, because getMergedJSON
            // reads the scopes.
            if (newScopeValue == JSONObject.NULL) {
                scopeToUpdate.remove(key);
            } else {
                scopeToUpdate.put(key, newScopeValue);
            }



            // Absent from both means no scope had the key, so the new value becomes the merged
            // value directly. Separate copies go to merged and to the result.
            if (oldMergedValue == null && oldScopeValue == null) {
                if (newScopeValue != JSONObject.NULL) {
                    ret.put(key, DummyJson.cloneJSON(newScopeValue));
                    merged.put(key, DummyJson.cloneJSON(newScopeValue));
                }
            } else if (oldMergedValue == null && oldScopeValue != null) {
                // merged lacking a key that the scope holds means the two were out of step; after
                // logging, the key is rebuilt from all scopes.
                logger.e(new RuntimeException("unexpected behavior"));

                Object childMergedNode = getMergedJSON(DummyJson.getChildren(jsons, key));
                merged.put(key, childMergedNode);
                ret.put(key, DummyJson.cloneJSON(childMergedNode));
            } else if (oldMergedValue != null && oldScopeValue == null) {
                // Deleting a key that the scope never had changes nothing. Otherwise the key is
                // recomputed, since a higher-priority scope may still win.
                if (newScopeValue != JSONObject.NULL) {
                    Object childMergedNode = getMergedJSON(DummyJson.getChildren(jsons, key));
                    merged.put(key, childMergedNode);
                    ret.put(key, DummyJson.cloneJSON(childMergedNode));
                }
            } else if (oldMergedValue.getClass() != oldScopeValue.getClass()) {
                if (oldMergedValue instanceof JSONObject && newScopeValue instanceof JSONObject) {
                    JSONObject childMergedNode = (JSONObject)getMergedJSON(DummyJson.getChildren(jsons, key));
                    merged.put(key, childMergedNode);
                    ret.put(key, DummyJson.cloneJSON(childMergedNode));
                }
            } else {
                // If no scope holds the key any more, getMergedJSON returns null. org.json put
                // with a null value removes the key, so it vanishes from merged and is absent from
                // the result.
                Object childMergedNode = getMergedJSON(DummyJson.getChildren(jsons, key));
                merged.put(key, childMergedNode);
                ret.put(key, DummyJson.cloneJSON(childMergedNode));
            }
        }

        return ret;
    }

    /**
     * The first non-null entry decides: a scalar or array there is returned as a copy. An object
     * starts a merge in which each key, collected from every object scope in index order, takes
     * its merged value across all scopes. Example: [{a:1, b:{x:1}}, {a:2, b:{y:2}, c:3}] gives
     * {a:1, b:{x:1, y:2}, c:3}. All-null input returns null.
     */
    public static Object getMergedJSON(Object[] jsons) throws JSONException {
        JSONObject ret = null;

        for (int i = 0; i < jsons.length; ++i) {
            Object obj = jsons[i];

            if (obj == null) {
                continue;
            }

            if (obj instanceof JSONObject) {
                JSONObject json = (JSONObject)obj;
                if (ret == null) {
                    ret = new JSONObject();
                }

                Iterator<String> jsonKeyIdx = json.keys();
                while (jsonKeyIdx.hasNext()) {
                    String key = jsonKeyIdx.next();
                    // A key already seen in an earlier scope was merged across all scopes at that
                    // point, so it is not redone.
                    if (ret.has(key)) {
                        continue;
                    }

                    ret.put(key, DummyJson.getMergedJSON(DummyJson.getChildren(jsons, key)));
                }
            } else {
                // Once an object has started the result, later scalars are ignored; a scalar found
                // first is returned at once and hides lower-priority objects.
                if (ret == null) {
                    return cloneJSON(obj);
                }
            }
        }

        return ret;
    }

    /**
     * Ensures every key along the path holds an object, creating empty ones and replacing
     * non-object values, and returns the deepest one. For example, {} with path {a, b} becomes
     * {a:{b:{}}} and the inner {} is returned.
     */
    public static JSONObject initPath(JSONObject jsonObject, String path[]) throws JSONException {
        return DummyJson.initPath(jsonObject, path, 0);
    }

    private static JSONObject initPath(JSONObject jsonObject, String path[], int pathStartIdx) throws JSONException {
        if (path == null || path.length - pathStartIdx == 0) {
            return jsonObject;
        }

        String key = path[pathStartIdx];
        JSONObject child = jsonObject.optJSONObject(key);
        if (child == null) {
            child = new JSONObject();
            jsonObject.put(key, child);
        }
        return DummyJson.initPath(child, path, pathStartIdx + 1);
    }

    @Override
    public void removeChild(String key) {
        // set removes the key when given null.
        this.set(key, null);
    }

    /**
     * Returns true only when the stored value changed. A structurally equal value is not stored,
     * so the existing instance stays. A JSONException from put is logged and reported as no
     * change.
     */
    protected boolean set(String key, Object value) {
        Object old = this.obj.opt(key);
        try {
            if (DummyJson.areJSONEqual(old, value)) {
                return false;
            }

            if (value != null) {
                obj.put(key, value);
            } else {
                obj.remove(key);
            }

            return true;
        } catch (JSONException ex) {
            this.logException(ex);
        }
        return false;
    }

    /**
     * Malformed text is logged and yields an empty wrapper, so callers always get a usable object.
     */
    protected JsonInterface factory(String jsonString) {
        try {
            return new DummyJson(jsonString);
        } catch (JSONException ex) {
            this.logException(ex);
            return new DummyJson();
        }
    }

    protected JsonInterface factory(JSONObject obj) {
        return new DummyJson(obj);
    }

    /**
     * Returns the stored value when it is an instance of type and converts between Integer and
     * Long when the number fits. Otherwise it returns defaultValue, which includes JSONObject.NULL
     * and mismatched types.
     */
    private Object get(String key, Object defaultValue, Class<?> type) {
        Object ret = defaultValue;
        if (obj.has(key)) {
            try {
                Object retObj = obj.get(key);
                if (type.isInstance(retObj)) {
                    ret = retObj;
                } else if (type == Integer.class && retObj instanceof Long) {
                    long retObjLong = (Long)retObj;

                    // A Long outside the int range keeps the default instead of being truncated.
                    if (retObjLong >= Integer.MIN_VALUE && retObjLong <= Integer.MAX_VALUE) {
                        ret = (int)retObjLong;
                    }
                } else if (type == Long.class && retObj instanceof Integer) {
                    ret = (long)(Integer)retObj;
                }
            } catch (JSONException ex) {
                logException(ex);
            }
        }
        return ret;
    }

    /**
     * Deep copy of objects and arrays; any other value, including JSONObject.NULL, is returned as
     * it is. A JSONException is rethrown as a RuntimeException.
     */
    public static Object cloneJSON(Object obj) {
        try {
            return doCloneJSON(obj);
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
    }

    private static Object doCloneJSON(Object obj) throws JSONException {
        if (obj instanceof JSONObject) {
            JSONObject json = (JSONObject)obj;
            JSONObject ret = new JSONObject();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object child = json.opt(key);
                if (child instanceof JSONObject || child instanceof  JSONArray) {
                    ret.put(key, doCloneJSON(child));
                } else {
                    ret.put(key, child);
                }
            }
            return ret;
        } else if (obj instanceof JSONArray) {
            JSONArray array = (JSONArray)obj;
            JSONArray ret = new JSONArray();
            for (int i = 0; i < array.length(); ++i) {
                Object child = array.get(i);
                if (child instanceof JSONObject || child instanceof JSONArray) {
                    ret.put(doCloneJSON(child));
                } else {
                    ret.put(child);
                }
            }
            return ret;
        }

        return obj;
    }

    /**
     * Recurses only where both sides hold an object under the key, so a key whose value changed
     * from an object to another type is not reported. Each path is a fresh array, so recursion
     * levels never share one.
     */
    private static void getRemovedPaths(String[] currentPath, JSONObject oldJson, JSONObject newJson, ArrayList<String[]> removedPaths) {
        Iterator<String> i = oldJson.keys();
        while (i.hasNext()) {
            String key = i.next();
            if (!newJson.has(key)) {
                String[] removedPath = Arrays.copyOf(currentPath, currentPath.length + 1);
                removedPath[currentPath.length] = key;
                removedPaths.add(removedPath);
            } else {
                JSONObject oldJsonChild = oldJson.optJSONObject(key);
                JSONObject newJsonChild = newJson.optJSONObject(key);
                if (oldJsonChild != null && newJsonChild != null) {
                    String[] newCurrentPath = Arrays.copyOf(currentPath, currentPath.length + 1);
                    newCurrentPath[currentPath.length] = key;
                    DummyJson.getRemovedPaths(newCurrentPath, oldJsonChild, newJsonChild, removedPaths);
                }
            }
        }
    }

    @Override
    public String toDebugString() {
        // Readable rendering in which keys and strings are quoted without escaping, so the text
        // need not be valid JSON.
        return DummyJson.convertJSONObjectToDirtyString(obj);
    }

    @Override
    public boolean isJson(String key) {
        // True only for an object value; arrays and scalars give false.
        return obj.has(key) && obj.optJSONObject(key) != null;
    }

    @Override
    public void setBoolean(String key, Boolean b) {
        set(key, b);
    }

    @Override
    public Boolean getBoolean(String key, Boolean defaultValue) {
        return (Boolean) get(key, defaultValue, Boolean.class);
    }

    @Override
    public Object get(String key, Object defaultValue) {
        // opt returns null for a missing key, and JSONObject.NULL is treated as absent too.
        Object ret = obj.opt(key);
        if (ret == null || ret == JSONObject.NULL) {
            return defaultValue;
        }

        if (ret instanceof JSONObject) {
            // An object comes back as a live wrapper through getJson; defaultValue must then be a
            // String or null because of the cast.
            return this.getJson(key, (String) defaultValue);
        } else if (ret instanceof JSONArray) {
            // Arrays yield null, not the default.
            return null;
        }

        return ret;
    }

    @Override
    public String toJSONString() {
        // Compact org.json serialization of the live object, unlike toDebugString.
        return this.obj.toString();
    }

    public static String convertJSONObjectToDirtyString(Object obj) {
        StringBuilder builder = new StringBuilder();
        appendJSONObjectDirtyString(builder, obj);
        return builder.toString();
    }

    /**
     * Example: {a:[1, "x"], b:null} renders as {"a" : [1, "x"], "b" : null}.
     */
    private static void appendJSONObjectDirtyString(StringBuilder builder, Object obj) {
        if (obj == null || obj == JSONObject.NULL) {
            builder.append("null");
        } else if (obj instanceof JSONObject) {
            JSONObject jobj = (JSONObject)obj;
            builder.append("{");

            Iterator<String> keysIter = jobj.keys();
            boolean isFirst = true;
            while (keysIter.hasNext()) {
                // The separator goes before every entry except the first.
                if (isFirst) {
                    isFirst = false;
                } else {
                    builder.append(", ");
                }

                String key = keysIter.next();
                Object child = jobj.opt(key);

                builder.append("\"").append(key).append("\" : ");

                appendJSONObjectDirtyString(builder,child);
            }

            builder.append("}");

        } else if (obj instanceof JSONArray) {
            JSONArray aobj = (JSONArray)obj;
            builder.append("[");
            boolean isFirst = true;
            for (int i = 0; i < aobj.length(); ++i) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    builder.append(", ");
                }

                Object child = aobj.opt(i);
                appendJSONObjectDirtyString(builder,child);
            }
            builder.append("]");
        } else if (obj instanceof String) {
            builder
                    .append("\"")
                    .append(obj)
                    .append("\"");
        } else {
            builder.append(obj);
        }
    }


    @Override
    public boolean arePathsEqual(JsonInterface node, JSONObject filter) {
        // Only two DummyJson instances can be compared; any other JsonInterface throws.
        if (node instanceof DummyJson) {
            try {
                return DummyJson.arePathsEqual(this.obj, ((DummyJson)node).obj, filter);
            } catch (JSONException ex) {
                throw  new RuntimeException(ex);
            }
        }

        throw new RuntimeException("please implement");
    }

    /**
     * Filters work as in cloneFiltered: null compares everything, an empty filter compares nothing
     * and returns true, and an empty child filter compares the whole value under its key.
     */
    private static boolean arePathsEqual(JSONObject obj, JSONObject obj1, JSONObject filter) throws JSONException {
        if (filter == null) {
            return DummyJson.areJSONEqual(obj, obj1);
        }

        if (filter.length() == 0) {
            return true;
        }

        Iterator<String> filterIter = filter.keys();
        while(filterIter.hasNext()) {
            String filterKey = filterIter.next();
            JSONObject childFilter = filter.getJSONObject(filterKey);

            Object child1 = obj != null ? obj.opt(filterKey) : null;
            Object child2 = obj1 != null ? obj1.opt(filterKey) : null;

            if (childFilter.length() == 0) {
                boolean ok = DummyJson.areJSONEqual(child1, child2);
                if (!ok) {
                    return false;
                }
            }

            // Runs for every filter key. With an empty child filter it returns true at once; with
            // a non-empty one it compares only the selected sub-paths. Non-object values become
            // null on both sides, so under a non-empty child filter {a:5} and {a:6} compare equal,
            // just as cloneFiltered drops them.
            boolean ok = DummyJson.arePathsEqual(
                    obj == null ? null : obj.optJSONObject(filterKey),
                    obj1 == null ? null : obj1.optJSONObject(filterKey),
                    childFilter);
            
            if (!ok) {
                return false;
            }
        }

        return true;
    }

    /**
     * Structural equality in which classes must match exactly, so Integer 1 and Long 1, or Double
     * 2.0 and Integer 2, differ. Arrays compare element by element in order, and objects need the
     * same size and keys.
     */
    private static boolean areJSONEqual(Object obj, Object oldNode) throws JSONException {
        if (obj == oldNode) {
            return true;
        }

        if (obj == null && oldNode != null) {
            return false;
        }

        if (obj != null && oldNode == null) {
            return false;
        }

        if (obj.getClass() != oldNode.getClass()) {
            return false;
        }

        if (obj instanceof JSONArray) {
            JSONArray obj1Array = (JSONArray)obj;
            JSONArray obj2Array = (JSONArray) oldNode;

            if (obj1Array.length() != obj2Array.length()) {
                return false;
            }

            for (int i = 0; i < obj1Array.length(); ++i) {
                boolean check = DummyJson.areJSONEqual(obj1Array.get(i), obj2Array.get(i));
                if (!check) {
                    return false;
                }
            }

            return true;
        }

        if (obj instanceof JSONObject) {
            JSONObject jobj = (JSONObject) obj;
            JSONObject jOldNode = (JSONObject) oldNode;

            if (jobj.length() != jOldNode.length()) {
                return false;
            }

            Iterator<String> keys = jobj.keys();
            while (keys.hasNext()) {
                String key = keys.next();

                if (!jOldNode.has(key)) {
                    return false;
                }

                Object objChild = jobj.get(key);

                if (objChild == JSONObject.NULL) {
                    objChild = null;
                }

                Object oldNodeChild = jOldNode.get(key);
                if (oldNodeChild == JSONObject.NULL) {
                    oldNodeChild = null;
                }

                boolean isEqual = DummyJson.areJSONEqual(objChild, oldNodeChild);
                if (!isEqual) {
                    return false;
                }
            }

            return true;
        }


        return obj.equals(oldNode);
    }

    @Override
    public IndexedJsonString toIndexedString() throws JSONException {
        return new IndexedJsonString(obj);
    }

}
