/*
 * Exposes one string property, teExten, to the kSOAP serializer. It starts as an empty string
 * rather than null.
 */
package com.normevex.ws.complextypes;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

/**
 * Search filter of the Orchestra 5 phones list (getPhonesList's searchParams): the extension.
 */
public class TechnologiesRecordPortion implements KvmSerializable {

	private String teExten = "";

	public void setTeExten(String teExten) {
		this.teExten = teExten;
	}

	/**
	 * With one property, the index is ignored and teExten is returned for any index.
	 */
	@Override
	public Object getProperty(int index) {
		return teExten;
	}

	@Override
	public int getPropertyCount() {
		return 1;
	}

	@Override
	public void setProperty(int index, Object value) {
		// The value must be a String, or the cast throws.
		teExten = (String) value;
	}

	@Override
	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
		info.setName("teExten");
		info.setType(String.class);
	}
}
