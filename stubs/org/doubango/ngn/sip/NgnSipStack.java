/* Stand-in for Doubango's SIP stack: no ENUM lookup is made, so none resolves. */
package org.doubango.ngn.sip;

public class NgnSipStack {
	public String dnsENUM(String service, String e164num, String domain) {
		return null;
	}
}
