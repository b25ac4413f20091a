/* Stand-in for Doubango's media plug-in event types. */
package org.doubango.ngn.events;

public enum NgnMediaPluginEventTypes {
	STARTED_OK, STARTED_NOK, PREPARED_OK, PREPARED_NOK, STOPPED_OK, STOPPED_NOK
}
