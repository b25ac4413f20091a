/* Stand-in for Doubango's registration event types. */
package org.doubango.ngn.events;

public enum NgnRegistrationEventTypes {
	REGISTRATION_OK, REGISTRATION_NOK, REGISTRATION_INPROGRESS,
	UNREGISTRATION_OK, UNREGISTRATION_NOK, UNREGISTRATION_INPROGRESS
}
