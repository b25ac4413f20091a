/*
 * Sends a kSOAP envelope over HttpURLConnection and parses the reply back into the same envelope.
 * call first serializes the whole request into memory and then opens the connection. It writes the
 * bytes, chooses the response or error stream by HTTP status, and hands that stream to the
 * envelope's parser.
 */
package com.normevex.ws.ksoap;

import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * SOAP 1.1 transport: POSTs the envelope to the URL with the SOAPAction header and reads the
 * answer (a fault too, which comes with HTTP 500) into the envelope, all within the timeout.
 */
public class HttpTransportSE {

	private final String url;
	private final int timeout;

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException {
		// The request is built fully before any connection exists, so a serializer error throws
		// without opening a socket.
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		XmlSerializer serializer = Xml.newSerializer();
		serializer.setOutput(request, "UTF-8");
		envelope.write(serializer);
		serializer.flush();

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// The same timeout bounds the connection attempt and each read, in milliseconds as
		// HttpURLConnection expects.
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
		// The action is wrapped in double quotes, as SOAP 1.1 writes the SOAPAction header.
		connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
		try {
			OutputStream out = connection.getOutputStream();
			out.write(request.toByteArray());
			out.close();
			int status = connection.getResponseCode();
			// For statuses of 400 and above the body is on the error stream. A SOAP fault arrives
			// with 500, so it is parsed into the envelope rather than thrown as an HTTP error.
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			// getErrorStream returns null when the server sent no body. In that case the bare
			// status is reported as an IOException.
			if (in == null) {
				throw new IOException("HTTP " + status);
			}
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			// A null encoding lets the parser take the encoding from the XML declaration or its
			// default.
			parser.setInput(in, null);
			envelope.parse(parser);
			in.close();
		} finally {
			// Because it is in finally, this runs after success and after any exception from
			// writing, reading or parsing.
			connection.disconnect();
		}
	}
}
