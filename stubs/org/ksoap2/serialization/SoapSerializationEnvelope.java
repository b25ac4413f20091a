/*
 * Stand-in for ksoap2's SoapSerializationEnvelope: writes the request body with xsi types and
 * parses the answer; typed leaves come back as Integer, Boolean or String, nested elements as
 * SoapObject, and a SOAP fault is thrown as an IOException.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.util.Hashtable;
import java.util.List;

public class SoapSerializationEnvelope extends SoapEnvelope {
	/**
	 * Never read here, so output is the same either way; in ksoap2 this flag changes how the body
	 * is written for .NET services.
	 */
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object body) {
		bodyOut = body;
	}

	/** The first property of the answer's body element, or null. */
	public Object getResponse() {
		SoapObject body = (SoapObject) bodyIn;
		// With several properties only the first is returned, where ksoap2 returns them all in a
		// Vector.
		return body == null || body.getPropertyCount() == 0 ? null : body.getProperty(0);
	}

	public void write(XmlSerializer out) throws IOException {
		SoapObject body = (SoapObject) bodyOut;
		out.startDocument("UTF-8", null);
		out.setPrefix("v", ENV);
		out.setPrefix("i", XSI);
		out.setPrefix("d", XSD);
		out.startTag(ENV, "Envelope");
		out.startTag(ENV, "Body");
		out.setPrefix("n0", body.getNamespace());
		out.startTag(body.getNamespace(), body.getName());
		writeProperties(out, body);
		out.endTag(body.getNamespace(), body.getName());
		out.endTag(ENV, "Body");
		out.endTag(ENV, "Envelope");
		out.endDocument();
	}

	private void writeProperties(XmlSerializer out, KvmSerializable object) throws IOException {
		for (int i = 0; i < object.getPropertyCount(); i++) {
			PropertyInfo info = new PropertyInfo();
			object.getPropertyInfo(i, new Hashtable(), info);
			writeElement(out, info.getName(), object.getProperty(i));
		}
	}

	private void writeElement(XmlSerializer out, String name, Object value) throws IOException {
		out.startTag("", name);
		if (value == null) {
			out.attribute(XSI, "nil", "true");
		} else if (value instanceof KvmSerializable) {
			writeProperties(out, (KvmSerializable) value);
		} else if (value instanceof List) {
			for (Object item : (List<?>) value) {
				writeElement(out, "item", item);
			}
		} else {
			String type = value instanceof Integer ? "int" : value instanceof Boolean ? "boolean" : "string";
			out.attribute(XSI, "type", "d:" + type);
			out.text(value.toString());
		}
		out.endTag("", name);
	}

	public void parse(XmlPullParser in) throws IOException, XmlPullParserException {
		while (in.next() != XmlPullParser.END_DOCUMENT) {
			if (in.getEventType() == XmlPullParser.START_TAG && "Body".equals(in.getName())) {
				in.nextTag();
				if ("Fault".equals(in.getName())) {
					SoapObject fault = (SoapObject) readElement(in);
					throw new IOException(fault.getPropertySafelyAsString("faultstring"));
				}
				bodyIn = readElement(in);
				return;
			}
		}
		throw new XmlPullParserException("no SOAP body");
	}

	/** Reads the element the parser stands on, to its end tag. */
	private Object readElement(XmlPullParser in) throws IOException, XmlPullParserException {
		String type = in.getAttributeValue(XSI, "type");
		boolean nil = "true".equals(in.getAttributeValue(XSI, "nil"));
		SoapObject object = new SoapObject(in.getNamespace(), in.getName());
		StringBuilder text = new StringBuilder();
		boolean nested = false;
		while (in.next() != XmlPullParser.END_TAG) {
			if (in.getEventType() == XmlPullParser.START_TAG) {
				nested = true;
				String name = in.getName();
				object.addProperty(name, readElement(in));
			} else if (in.getEventType() == XmlPullParser.TEXT) {
				text.append(in.getText());
			}
		}
		if (nested || (type != null && !type.matches(".*:(string|int|boolean)"))) {
			return object;
		}
		if (nil) {
			return null;
		}
		String value = text.toString();
		if (type != null && type.endsWith(":int")) {
			return Integer.valueOf(value.trim());
		}
		if (type != null && type.endsWith(":boolean")) {
			return Boolean.valueOf(value.trim());
		}
		// An untyped leaf comes back as a plain String, where ksoap2 gives a SoapPrimitive.
		return value;
	}
}
