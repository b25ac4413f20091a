/* Stand-in for ksoap2's SoapEnvelope (ksoap2-android is not served): the bodies and namespaces; only SOAP 1.1 is written. */
package org.ksoap2;

public class SoapEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String XSD = "http://www.w3.org/2001/XMLSchema";

	public Object bodyIn;
	public Object bodyOut;

	public SoapEnvelope(int version) {
	}
}
