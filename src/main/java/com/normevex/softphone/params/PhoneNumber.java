/*
 * Immutable triple of a contact's display name, one phone number and its PhoneType, as built by
 * Contact.getAllPhones, so a flat list still shows whose number each one is and what kind it is.
 */
package com.normevex.softphone.params;

public class PhoneNumber
{
    private final String contactName;
    private final String phoneNumber;
    private final Contact.PhoneType type;

    public PhoneNumber(String contactName, String phoneNumber, Contact.PhoneType type)
    {
        this.contactName = contactName;
        this.phoneNumber = phoneNumber;
        this.type = type;
    }

    public final String getContactName()
    {
        return this.contactName;
    }

    public final String getPhoneNumber()
    {
        return this.phoneNumber;
    }

    public final Contact.PhoneType getType()
    {
        return this.type;
    }
}
