/*
 * Exposes a single integer property, callType, to the kSOAP serializer, which asks for the
 * property count, then each property's name, type and value by index.
 */
package com.normevex.ws.complextypes;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

/**
 * Search filter of the Orchestra 5 call registry (getCalls' searchParams).
 */
public class CdrSearchParams implements KvmSerializable {

	private int callType;

	public void setCallType(int callType) {
		this.callType = callType;
	}

	/**
	 * The index is not checked because only one property exists, so any index returns callType.
	 */
	@Override
	public Object getProperty(int index) {
		return callType;
	}

	@Override
	public int getPropertyCount() {
		return 1;
	}

	@Override
	public void setProperty(int index, Object value) {
		// The value must be an Integer; any other type fails the cast.
		callType = (Integer) value;
	}

	@Override
	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
		info.setName("callType");
		info.setType(Integer.class);
	}
}
