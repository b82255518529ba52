/*
 * Base for configuration components that wrap a JsonInterface node and compare equal only on the
 * paths their subclass reports.
 */
package com.obrorio.android.configuration;

import org.json.JSONObject;

public abstract class ComponentConfig {
	public JsonInterface node;

	public abstract JSONObject getPaths();

	public ComponentConfig(JsonInterface _node) {
		// A null node is replaced with a DummyJson, so node is never null afterwards.
		if (_node == null) _node = new DummyJson();
		node = _node;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) return false;

		if (getClass() != o.getClass())
			return false;

		ComponentConfig other = (ComponentConfig) o;
		// Equality requires the same component class and the same node class, and then compares
		// only the paths returned by getPaths.
		if (node.getClass() != other.node.getClass())
			return false;
		return other.node.arePathsEqual(node, getPaths());
	}
	
	@Override
	public String toString() {
		return node.toString();
	}

	public String toJSONString() {
		return node.toJSONString();
	}
}
