package com.obrorio.android.configuration;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IndexedJsonString {

	private static abstract class IndexNode {
		/**
		 * length of the node's string
		 */
		int length;

		static int debugIdCounter = 0;

		Integer debugId;

		public String toDebugString(int offset) {
			if (debugId == null) {
				// Ids are assigned lazily on the first dump, from a static counter shared by all
				// instances.
				debugId = ++debugIdCounter;
			}
			String str = debugOffset(offset);
			StringBuilder ret = new StringBuilder()
					.append(str).append(calculateAbsolutePos(this)).append(";\n")
					.append(str).append("length=").append(length).append(";\n")
					.append(str).append("debugId=").append(debugId).append(";\n");
			return ret.toString();
		}

		protected String debugOffset(int offset) {
			StringBuilder ret = new StringBuilder();
			for(int i = 0;i<offset;i++) ret.append(".");
			return ret.toString();
		}
	}

	private static class ValueIndex extends IndexNode  {
		/**
		 * Some pointer back to it's parent node.
		 */
		KeyValuePairIndex parent;


		/**
		 * key-value children of this object
		 */
		LinkedHashMap<String, KeyValuePairIndex> children = new LinkedHashMap<>();

		/**
		 * flag indicator if this is json object (can have key-value children)
		 */
		boolean isJsonObject;

		@Override
		public String toDebugString(int offset) {
			StringBuilder ret = new StringBuilder(super.toDebugString(offset));
			String str = debugOffset(offset);
			ret
				.append(str).append("isJsonObject=").append(isJsonObject).append(";\n")
				.append(str).append("parent.debugId=").append(parent == null ? "null" :  parent.debugId).append(";\n")
				;
			for (Map.Entry<String, KeyValuePairIndex> e : children.entrySet()) {
				ret.append(str).append("child=\n");
				ret.append(e.getValue().toDebugString(offset+2));
			}
			return ret.toString();
		}
	}

	private static class KeyValuePairIndex extends IndexNode {
		/**
		 * Some pointer back to it's parent node.
		 */
		ValueIndex parent;

		/**
		 * offset to the start of the node, relative to the parent's node start pos
		 */
		int parentStartOffset;

		/**
		 * offset to the value of the node, relative to this node's start pos
		 */
		int valueOffset;

		/**
		 * key string of the particular key-value node
		 */
		String key;

		/**
		 * index of the value of this key-value node
		 */
		ValueIndex valueIndex;

		@Override
		public String toDebugString(int offset) {
			StringBuilder ret = new StringBuilder(super.toDebugString(offset));
			String str = debugOffset(offset);
			ret
					.append(str).append("parent.debugId=").append(parent == null ? "null" :  parent.debugId).append(";\n")
					.append(str).append("parentStartOffset=").append(parentStartOffset).append(";\n")
					.append(str).append("key=").append(key).append(";\n")
					.append(str).append("valueOffset=").append(valueOffset).append(";\n")
					.append(str).append("valueIndex=\n").append(valueIndex.toDebugString(offset+2)).append(";\n")
					;
			return ret.toString();
		}
	}


	/**
	 * builds the json string and tracks all inner object start offsets
	 * @param result
	 * @param obj
	 * @param objIndex
	 * @throws JSONException
	 */
	public static void buildIndexedJsonString(StringBuilder result, Object obj, ValueIndex objIndex) throws JSONException {
		int startIdx = result.length();
		objIndex.isJsonObject = false;
		if (obj == null || obj == JSONObject.NULL) {
			result.append("null");
		} else if (obj instanceof JSONObject) {
			JSONObject jobj = (JSONObject) obj;
			objIndex.isJsonObject = true;
			result.append("{");
			Iterator<String> keyIter = jobj.keys();
			boolean isFirst = true;
			while(keyIter.hasNext()) {
				String key = keyIter.next();
				KeyValuePairIndex keyValueChildIndex = new KeyValuePairIndex();
				keyValueChildIndex.parent = objIndex;
				// Measured before the comma is appended, so every pair after the first owns its
				// leading comma. The first pair of an object starts at offset 1, right after "{".
				keyValueChildIndex.parentStartOffset = result.length() - startIdx;
				keyValueChildIndex.key = key;

				final int keyStartPos = result.length();
				String escapedKey = escapeString(key);
				if (!isFirst) result.append(',');
				isFirst = false;
				result
					.append('\"').append(escapedKey).append('\"')
					.append(" : ");
				// Covers the optional comma, the quoted key and " : ", e.g. 6 for a first key "a"
				// and 7 for a second key "b".
				keyValueChildIndex.valueOffset = result.length() - keyStartPos;

				// Insertion order must match the order of the pairs in the text, because
				// adjustLength shifts only the siblings iterated after the changed one.
				objIndex.children.put(key, keyValueChildIndex);

				keyValueChildIndex.valueIndex = new ValueIndex();
				keyValueChildIndex.valueIndex.parent = keyValueChildIndex;
				// recurse into the value
				buildIndexedJsonString(result, jobj.get(key), keyValueChildIndex.valueIndex);

				keyValueChildIndex.length = result.length() - keyStartPos;
			}
			result.append('}');
		} else if (obj instanceof String)  {
			result.append('\"').append(escapeString(obj.toString())).append('\"');
		}
		else {
			// Numbers, booleans and other values are written through their toString().
			result.append(obj);
		}
		objIndex.length = result.length() - startIdx;
	}

	/**
	 * a string json representation of patched object, which is being updated every time applyChange is called
	 */
	private StringBuilder str = new StringBuilder();

	private ValueIndex rootIndex = new ValueIndex();

	/**
	 * tracks offsets of start and end (key, value) of each inner json object of the root object
	 */
	public IndexedJsonString(Object obj) throws JSONException {
		buildIndexedJsonString(str, obj, rootIndex);
	}

	/**
	 * The default instance holds "{}", so keys can be merged into it.
	 */
	public IndexedJsonString() {
		try {
			buildIndexedJsonString(str, new JSONObject(), rootIndex);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void applyChange(JSONObject change) throws JSONException {
		doApplyChange(change, rootIndex);
	}

	/**
	 * Offsets are stored relative to the parent, so an absolute position is the sum of offsets up
	 * to the root. The cost grows with depth, and the root value is at 0.
	 */
	private static int calculateAbsolutePos(IndexNode n) {
		if (n == null) return 0;
		if (n instanceof ValueIndex) {
			ValueIndex vn = (ValueIndex)n;
			if (vn.parent == null) return 0;
			return calculateAbsolutePos(vn.parent) + vn.parent.valueOffset;
		}
		KeyValuePairIndex idx = (KeyValuePairIndex) n;
		return calculateAbsolutePos(idx.parent) + idx.parentStartOffset;
	}

	private void doApplyChange(Object newValue, ValueIndex node) throws JSONException {
		KeyValuePairIndex parent = node.parent;
		if (newValue == null || newValue == JSONObject.NULL) {
			// The root value has no pair to delete, so null cannot be applied to it.
			if (parent == null) throw new IllegalStateException("unable to remove the parent node");

			// removing a child from existing json object:
			// remove the key-value pair's string and shrink the lengths of all its ancestors
			int startIdx = calculateAbsolutePos(parent);
			str.delete(startIdx, startIdx + parent.length);
			// Runs while the pair is still in its parent's children, because adjustLength looks it
			// up there to shift the siblings after it. This also drops the pair's length to zero.
			adjustLength(parent, - parent.length);
			parent.parent.children.remove(parent.key);

			// if the first remaining child starts with a comma, blank it out
			for (Map.Entry<String, KeyValuePairIndex> e : parent.parent.children.entrySet()) {
				// start of the next key value child is the "," or "\"" before the key
				startIdx = calculateAbsolutePos(e.getValue());
				// Only the first remaining child is checked. Deleting a first pair leaves the next
				// one's comma right after "{", and a space keeps every length and offset valid.
				if (str.charAt(startIdx) == ',') {
					str.replace(startIdx, startIdx + 1, " ");
				}
				break;
			}
		} else if (!(newValue instanceof JSONObject)) {
			if (parent == null) throw new IllegalStateException("unable to substitute the parent node");

			StringBuilder newResult = new StringBuilder();
			ValueIndex newIndex = new ValueIndex();
			buildIndexedJsonString(newResult, newValue, newIndex);
			// replace the old value's string with the new one
			int startIdx = calculateAbsolutePos(node);
			str.replace(startIdx, startIdx + node.length, newResult.toString());
			int oldLength = node.length;
			int newLength = newIndex.length;
			newIndex.parent = parent;
			parent.valueIndex = newIndex;
			// The new index starts with the old length, so adjustLength applies the difference to
			// it and to every ancestor alike. For example, replacing 1 with "abc" (5 chars) gives
			// +4.
			newIndex.length = oldLength;
			adjustLength(newIndex, -oldLength + newLength);
		} else {
			JSONObject newJsonValue = (JSONObject) newValue;
			if (!node.isJsonObject) {
				// build the new object's string with its index,
				// replace the node's obsolete string with it and fix the lengths of the ancestors
				StringBuilder newValueStr = new StringBuilder();
				ValueIndex newValueIndex = new ValueIndex();
				buildIndexedJsonString(newValueStr, newValue, newValueIndex);

				int startIdx = calculateAbsolutePos(node);
				str.delete(startIdx, startIdx + node.length);
				str.insert(startIdx, newValueStr.toString());

				node.parent.valueIndex = newValueIndex;
				newValueIndex.parent = node.parent;

				int oldLength = node.length;
				int newLength = newValueIndex.length;
				// Starts from the old length for the same reason as the scalar case, so the delta
				// reaches the new index and all ancestors.
				node.parent.valueIndex.length = oldLength;
				adjustLength(node.parent.valueIndex, -oldLength + newLength);
			} else {
				// for each key of the change:
				// if node has the property, apply the change to it recursively,
				// otherwise add a new key-value pair (unless the value is null)
				Iterator<String> keyIter = newJsonValue.keys();
				while(keyIter.hasNext()) {
					String key = keyIter.next();
					KeyValuePairIndex childIndex = node.children.get(key);
					if (childIndex != null) {
						doApplyChange(newJsonValue.get(key), childIndex.valueIndex);
					} else {
						Object val = newJsonValue.get(key);
						// only when it does not exist and is not null (and obviously, it's not JSONObject.NULL)
						if (val == null || val == JSONObject.NULL) continue;
						StringBuilder newValueStr = new StringBuilder();
						ValueIndex newValueIndex = new ValueIndex();
						buildIndexedJsonString(newValueStr, newJsonValue.get(key), newValueIndex);
						StringBuilder keyPrefix = new StringBuilder();
						// This separator differs from the one used when building. That is harmless
						// because all offsets are measured, not assumed.
						if (node.children.size() != 0) {
							keyPrefix.append(", ");
						}
						keyPrefix
								.append('"').append(escapeString(key)).append('"')
								.append(": ")
						;
						newValueStr.insert(0, keyPrefix.toString());
						// insert right before the closing brace of the object
						int insertIdx = calculateAbsolutePos(node) + node.length - 1;
						str.insert(insertIdx, newValueStr.toString());
						KeyValuePairIndex newChildIndex = new KeyValuePairIndex();
						// Read before the parent grows, so it points at where the brace was, which
						// is the new pair's first character.
						newChildIndex.parentStartOffset = node.length - 1;
						newChildIndex.parent = node;
						// Starting at zero lets adjustLength set the full length here and grow
						// every ancestor by the same amount. The new pair is last in children, so
						// no sibling shifts.
						newChildIndex.length = 0;
						newChildIndex.valueIndex = newValueIndex;
						newValueIndex.parent = newChildIndex;
						newChildIndex.valueOffset = keyPrefix.length();
						newChildIndex.key = key;
						node.children.put(key, newChildIndex);
						adjustLength(newChildIndex, newValueStr.length());
					}
				}
			}
		}

	}

	private void adjustLength(ValueIndex newChildIndex, int lengthDelta) {
		// Stops at the root value, whose parent is null. A zero delta changes nothing.
		if (newChildIndex == null || lengthDelta == 0) return;
		newChildIndex.length += lengthDelta;
		adjustLength(newChildIndex.parent, lengthDelta);
	}

	private void adjustLength(KeyValuePairIndex newChildIndex, int lengthDelta) {
		if (newChildIndex == null || lengthDelta == 0) return;
		newChildIndex.length += lengthDelta;
		// If the node is no longer in its parent's children, no sibling is shifted.
		boolean found = false;
		// shift the siblings that follow this node
		for (KeyValuePairIndex sibling : newChildIndex.parent.children.values()) {
			if (sibling == newChildIndex) {
				found = true;
				continue;
			}
			if (found) {
				sibling.parentStartOffset += lengthDelta;
			}
		}
		adjustLength(newChildIndex.parent, lengthDelta);
	}


	@Override
	public String toString() {
		return str.toString();
	}

	String toDebugIndexString() {
		return rootIndex.toDebugString(2);
	}

	public static String escapeString(String rawValue) {
		StringBuilder out = new StringBuilder();

		final int length = rawValue.length();
		for(int i = 0; i < length; ++i) {
			final char c = rawValue.charAt(i);
			switch(c) {
				case '"':
				case '\\':
				// '/' is escaped as well, although JSON does not require it.
				case '/':
					// All these characters: "\/ are backslash escaped
					out.append('\\').append(c);
					break;

				case '\b':
					out.append("\\b");
					break;
				case '\f':
					out.append("\\f");
					break;
				case '\n':
					out.append("\\n");
					break;
				case '\r':
					out.append("\\r");
					break;
				case '\t':
					out.append("\\t");
					break;

				default:
					if(c <= 0x1F) {
						// Hex encode all control characters
						out.append(String.format("\\u%04x", (int)c));
					} else {
						// Anything else is assumed to be unicode and passed
						// through
						out.append(c);
					}

					break;
			}
		}

		return out.toString();
	}

}
