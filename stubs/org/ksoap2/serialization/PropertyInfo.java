/* Stand-in for ksoap2's PropertyInfo: a named, optionally typed value. */
package org.ksoap2.serialization;

/**
 * Lacks ksoap2's namespace field and its type constants such as STRING_CLASS.
 */
public class PropertyInfo {
	public String name;
	public Object type;
	public Object value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public Object getType() {
		return type;
	}

	public void setType(Object type) {
		this.type = type;
	}
}
