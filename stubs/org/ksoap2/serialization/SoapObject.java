/* Stand-in for ksoap2's SoapObject: a named element with ordered, named properties. */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SoapObject implements KvmSerializable {
	private final String namespace;
	private final String name;
	private final List<PropertyInfo> properties = new ArrayList<PropertyInfo>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	public SoapObject addProperty(PropertyInfo info) {
		properties.add(info);
		return this;
	}

	public SoapObject addProperty(String name, Object value) {
		PropertyInfo info = new PropertyInfo();
		info.setName(name);
		info.setValue(value);
		return addProperty(info);
	}

	public Object getProperty(int index) {
		return properties.get(index).getValue();
	}

	/** The first property of that name; a missing one throws, as in ksoap2. */
	public Object getProperty(String name) {
		for (PropertyInfo info : properties) {
			if (name.equals(info.getName())) {
				return info.getValue();
			}
		}
		throw new RuntimeException("illegal property: " + name);
	}

	public String getPropertyAsString(String name) {
		return String.valueOf(getProperty(name));
	}

	/** "" where the property is missing or empty. */
	public String getPropertySafelyAsString(String name) {
		for (PropertyInfo info : properties) {
			if (name.equals(info.getName())) {
				return info.getValue() == null ? "" : info.getValue().toString();
			}
		}
		return "";
	}

	public int getPropertyCount() {
		return properties.size();
	}

	public void setProperty(int index, Object value) {
		properties.get(index).setValue(value);
	}

	public void getPropertyInfo(int index, Hashtable table, PropertyInfo info) {
		PropertyInfo property = properties.get(index);
		info.setName(property.getName());
		info.setType(property.getType());
	}

	@Override
	public String toString() {
		// Gives only the element name, where ksoap2's SoapObject also lists each property as
		// name=value inside braces.
		return name;
	}
}
