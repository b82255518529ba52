package com.obrorio.android.configuration;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IndexedJsonUtils {

	/**
	 * All positions here are absolute in the JSON string. Every edit must therefore shift or
	 * resize the nodes in the shared index list.
	 */
	public static class IndexNode {
		/**
		 * inclusive pos of the start of the node's key
		 */
		int keyStartInclusive;

		/**
		 * inclusive pos of the start of the node's value
		 */
		int valueStartInclusive;


		/**
		 * length of the whole key-value pair string (including the key string and object syntax elements)
		 */
		int length;

		/**
		 * length of the value
		 */
		int valueLength;

		/**
		 * Some pointer back to it's parent node.
		 */
		IndexNode parent;

		/**
		 * used to find the appropriate nodes in the parent
		 */
		String childKey;

		Map<String, IndexNode> children = new HashMap<String, IndexNode>();
		/**
		 * flag indicator if this is json object (can have key-value children)
		 */
		boolean isJsonObject;

		@Override
		public String toString() {
			StringBuilder debug = new StringBuilder();
			debug
					.append("superToString=").append(superToString()).append(";")
					.append("keyStartInclusive=").append(keyStartInclusive).append(";")
					.append("valueStartInclusive=").append(valueStartInclusive).append(";")
					.append("length=").append(length).append(";")
					.append("valueLength=").append(valueLength).append(";")
					.append("parent.superToString=").append(parent == null ? "null" :  parent.superToString()).append(";")
					.append("childKey=").append(childKey).append(";")
					.append("isJsonObject=").append(isJsonObject).append(";")
			;
			for (Map.Entry<String, IndexNode> e : children.entrySet()) {
				debug.append("child.").append(e.getKey()).append("=").append(e.getValue().toString());
			}
			return debug.toString();
		}

		public String superToString() {
			return super.toString();
		}
	}

	/**
	 * builds the json string and tracks all inner object start offsets
	 * @param result
	 * @param obj
	 * @param objIndex
	 * @param indexes
	 * @throws JSONException
	 */
	public static void buildIndexedJsonString(StringBuilder result, Object obj, IndexNode objIndex, LinkedList<IndexNode> indexes) throws JSONException {
		objIndex.valueStartInclusive = result.length();
		objIndex.isJsonObject = obj instanceof JSONObject;
		// Added before its children, so the list is in pre-order, which is also ascending
		// keyStartInclusive order. Removing, adding and updating all rely on that order.
		indexes.add(objIndex);
		if (obj == null || obj == JSONObject.NULL) {
			result.append("null");
		} else if (obj instanceof JSONObject) {
			JSONObject jobj = (JSONObject) obj;
			result.append("{");
			Iterator<String> keyIter = jobj.keys();
			boolean isFirst = true;
			while(keyIter.hasNext()) {
				String key = keyIter.next();
				IndexNode childIndex = new IndexNode();
				childIndex.parent = objIndex;
				// Read before the comma, so every non-first pair owns its leading comma.
				childIndex.keyStartInclusive = result.length();
				childIndex.childKey = key;
				String escapedKey = escapeString(key);

				if (!isFirst) result.append(',');
				isFirst = false;

				result
						.append('\"').append(escapedKey).append('\"')
						.append(" : ");
				objIndex.children.put(key, childIndex);
				jobj.get(key);

				// recurse into the value
				buildIndexedJsonString(result, jobj.get(key), childIndex, indexes);
			}
			result.append('}');
		} else if (obj instanceof String)  {
			result.append('\"').append(escapeString(obj.toString())).append('\"');
		}
		else {
			result.append(obj);
		}
		objIndex.valueLength =  result.length() - objIndex.valueStartInclusive;
		// For the root, keyStartInclusive stays 0, so length counts from the start of the builder.
		objIndex.length =  result.length() - objIndex.keyStartInclusive;
	}

	public static void applyChange(StringBuilder jsonString, IndexNode rootIndex, LinkedList<IndexNode> indexes, Object change) throws JSONException {
		if (change == null || change == JSONObject.NULL) {
			// a null value removes the node
			removeIndexNode(jsonString, rootIndex, indexes);
			return;
		} else if (!(change instanceof JSONObject)) {
			if (!rootIndex.isJsonObject) {
				atomicUpdateOfIndexNode(jsonString, rootIndex, indexes, change);
			} else {
				// {"key1" : {}} => {"key1" : 1}
				IndexNode parent = rootIndex.parent;
				String key = rootIndex.childKey;
				removeIndexNode(jsonString, rootIndex, indexes);
				addIndexNode(jsonString, parent, indexes, key, change);
			}
			return;
		}
		JSONObject jsonChange = (JSONObject) change;
		if (!rootIndex.isJsonObject) {
			// The scalar is replaced by an empty object in the same way, and then the keys are
			// merged into it. The root has no parent, so removeIndexNode throws for it.
			IndexNode parent = rootIndex.parent;
			removeIndexNode(jsonString, rootIndex, indexes);

			// add new node instead with the same name in the same place
			rootIndex = addIndexNode(jsonString, parent, indexes, rootIndex.childKey, new JSONObject());
		}

		// apply each key of the change: add missing keys, recurse into existing ones
		Iterator<String> i = jsonChange.keys();
		while(i.hasNext()) {
			String key = i.next();
			IndexNode childIndex = rootIndex.children.get(key);
			if (childIndex == null) {
				addIndexNode(jsonString, rootIndex, indexes, key, jsonChange.opt(key));
			} else {
				applyChange(jsonString, childIndex, indexes, jsonChange.opt(key));
			}
		}
	}

	static void removeIndexNode(StringBuilder jsonString, IndexNode toRemove, LinkedList<IndexNode> indexes) {
		if (toRemove.parent == null)
			throw new IllegalStateException("cannot remove the root node, are you sane?");
		toRemove.parent.children.remove(toRemove.childKey);
		jsonString.delete(toRemove.keyStartInclusive, toRemove.keyStartInclusive + toRemove.length);
		// Removing a first pair leaves the next pair's comma right after "{". A space keeps the
		// length, so the index walk below need not account for it. After a later pair, the next
		// comma still separates two pairs.
		if (toRemove.keyStartInclusive < jsonString.length() && jsonString.charAt(toRemove.keyStartInclusive - 1) == '{'
				&& jsonString.charAt(toRemove.keyStartInclusive) == ',') {
			jsonString.replace(toRemove.keyStartInclusive, toRemove.keyStartInclusive+1, " ");
		}

		int startIdx = toRemove.keyStartInclusive;
		int endIdxExclusive = startIdx + toRemove.length;
		IndexNode someNode;

		ListIterator<IndexNode> i = indexes.listIterator();
		while(i.hasNext()) {
			someNode = i.next();
			// Earlier siblings end where the removed pair starts and stay as they are. The removed
			// pair and its descendants lie within the deleted range and drop out of the list.
			if (someNode.keyStartInclusive < toRemove.keyStartInclusive) {
				// if object contains the node being removed, adjust length
				if (someNode.keyStartInclusive + someNode.length >= endIdxExclusive) {
					someNode.length -= toRemove.length;
					someNode.valueLength -= toRemove.length;
				}
			} else if (someNode.keyStartInclusive + someNode.length <= endIdxExclusive) {
				// the node lies inside the removed range, remove it from indices
				i.remove();
			} else {
				// node start idx is behind the removed node
				someNode.keyStartInclusive -= toRemove.length;
				someNode.valueStartInclusive -= toRemove.length;
			}
		}
	}

	/**
	 * adds new node with given key and value, updating the json string and all indices
	 * @param jsonString
	 * @param indexNode
	 * @param indices
	 * @param newKey
	 * @param newValue
	 * @return the index of the added node
	 * @throws JSONException
	 */
	static IndexNode addIndexNode(StringBuilder jsonString, IndexNode indexNode, LinkedList<IndexNode> indices, String newKey, Object newValue) throws JSONException {
		// Only objects can take keys. Scalar values are replaced through applyChange instead.
		if (!indexNode.isJsonObject) throw new IllegalArgumentException("Cannot add a key into a non-json node");
		StringBuilder newValueStr = new StringBuilder();
		IndexNode newIndex = new IndexNode();
		LinkedList<IndexNode> newIndexes = new LinkedList<IndexNode>();
		buildIndexedJsonString(newValueStr, newValue, newIndex, newIndexes);

		String escapedKey = escapeString(newKey);
		StringBuilder keyPrefix = new StringBuilder("\"")
				.append(escapedKey)
				.append("\" : ");
		if (indexNode.children.size() > 0) {
			keyPrefix.insert(0, ',');
		}

		// position of the closing brace of the object
		int startIdx = indexNode.keyStartInclusive + indexNode.length - 1;

		// The new value was built from position 0, so its nodes are moved to just after the
		// prefix. For example, adding "b" : 1 to {"a" : 1} (length 9): the brace is at 8 and the
		// prefix ,"b" : is 7 long, so the value starts at 15 and the text grows by 8 to 17.
		for (IndexNode node : newIndexes) {
			node.keyStartInclusive += startIdx + keyPrefix.length();
			node.valueStartInclusive += startIdx + keyPrefix.length();
		}

		// key is prefixed, support that
		newIndex.keyStartInclusive -= keyPrefix.length();
		newIndex.length += keyPrefix.length();

		jsonString.insert(startIdx, keyPrefix);
		jsonString.insert(startIdx + keyPrefix.length(), newValueStr);

		newIndex.childKey = newKey;
		newIndex.parent = indexNode;
		indexNode.children.put(newKey, newIndex);

		// update other indices and insert the new ones in order
		ListIterator<IndexNode> i = indices.listIterator();
		int delta = keyPrefix.length() + newValueStr.length();

		boolean inserted = false;
		while(i.hasNext()) {
			IndexNode node = i.next();
			// Earlier siblings end at or before the brace and stay as they are. Only nodes
			// spanning the brace grow.
			if (node.keyStartInclusive < startIdx) {
				// if object contains the node being added, adjust length
				if (node.keyStartInclusive + node.length > startIdx) {
					node.length += delta;
					node.valueLength += delta;
				}
			} else {
				// The new nodes go in front of the first node starting at or after the brace,
				// which keeps the list ordered. previous() steps back so add() puts them before
				// that node. next() then returns that node again, so it is shifted once and the
				// new nodes are never visited.
				if (!inserted && node.keyStartInclusive >= startIdx) {
					i.previous();
					// insert the new indices before the current node
					for (IndexNode newIdx : newIndexes) {
						i.add(newIdx);
					}
					i.next();
					inserted = true;
				}
				if (node.keyStartInclusive >= startIdx) {
					// node start idx is behind the added node
					node.keyStartInclusive += delta;
					node.valueStartInclusive += delta;
				}
			}

		}
		// With no later node in the list, the new nodes are appended.
		if (!inserted) {
			for (IndexNode newIdx : newIndexes) {
				indices.add(newIdx);
			}
		}
		return newIndex;
	}

	/**
	 * does update of json string, index list and node itself in atomic fashion,
	 * for non-object values only
	 *
	 * 	on remaining nodes:
	 * 		nodes containing the updated one: adjust their length by the difference,
	 * 		nodes starting after it: shift them by the difference
	 *
	 * @param jsonString
	 * @param nodeToUpdate
	 * @param indices
	 * @param newValue
	 */
	static void atomicUpdateOfIndexNode(StringBuilder jsonString, IndexNode nodeToUpdate, LinkedList<IndexNode> indices, Object newValue ) {
		if (newValue == null) {
			throw new IllegalStateException("use removeIndexNode instead");
		}
		if (newValue instanceof JSONObject) {
			throw new IllegalStateException("not supported");
		}

		if (nodeToUpdate.isJsonObject) {
			throw new IllegalStateException("only for atomic updates");
		}

		String toReplace;
		// Only the value text is replaced, and the key stays. Strings are quoted and escaped,
		// while other values are written through toString().
		if (newValue instanceof String ) {
			toReplace = "\"" + escapeString(newValue.toString()) + "\"";
		} else {
			toReplace = newValue.toString();
		}


		jsonString.replace(nodeToUpdate.valueStartInclusive, nodeToUpdate.valueStartInclusive + nodeToUpdate.valueLength, toReplace);
		if (nodeToUpdate.valueLength != toReplace.length()) {
			// For example, replacing 1 with "ab" gives a delta of 3.
			int delta =  toReplace.length() - nodeToUpdate.valueLength;
			ListIterator<IndexNode> i = indices.listIterator();
			while(i.hasNext()) {
				IndexNode node = i.next();
				// The updated node matches here too, since its end lies past its own start. Its
				// length and valueLength change along with those of its ancestors.
				if (node.keyStartInclusive <= nodeToUpdate.keyStartInclusive) {
					// if object contains the node being updated, adjust length
					if (node.keyStartInclusive + node.length > nodeToUpdate.keyStartInclusive) {
						node.length += delta;
						node.valueLength += delta;
					}
				} else if (node.keyStartInclusive > nodeToUpdate.keyStartInclusive) {
					// node start idx is behind the updated node
					node.keyStartInclusive += delta;
					node.valueStartInclusive += delta;
				}
			}
		}

	}

	private static String escapeString(String rawValue) {
		StringBuilder out = new StringBuilder();
		final int length = rawValue.length();
		for(int i = 0; i < length; ++i) {
			final char c = rawValue.charAt(i);
			switch(c) {
				case '"':
				case '\\':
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
