/*
 * Address-book record whose text setters pass input through sanitizeString, which turns null,
 * empty, "null" or "-" into the empty string and trims the rest. Phone numbers live in four lists,
 * one per PhoneType, reached through getPhonesListByType for adding. getAllPhones flattens them
 * into PhoneNumber entries that carry the contact's full name. An optional image is decoded from
 * Base64 into a Drawable, and two contacts are equal when their name and surname match.
 */
package com.normevex.softphone.params;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

public class Contact
{
    public enum PhoneType
    {
        FAX,
        MOBILE,
        OFFICE,
        HOME
    }

    /**
     * String fields start empty rather than null, so the getters and equals have a value to work
     * with before any setter runs.
     */
    private String name = "";
    private String surname = "";
    private String company = "";
    private String title = "";
    private String address = "";
    private String city = "";
    private String postalCode = "";
    private String state = "";
    private String country = "";
    /**
     * These lists are final and returned directly by their getters, so callers add to or clear
     * them in place; emails go through addEmail, phones through getPhonesListByType.
     */
    private final List<String> email = new ArrayList<>();
    private String homePageUrl = "";
    private String notes = "";
    private final List<String> mobilePhones = new ArrayList<>();
    private final List<String> officePhones = new ArrayList<>();
    private final List<String> faxes = new ArrayList<>();
    private final List<String> homePhones = new ArrayList<>();
    private Drawable image = null;

    public final String getName()
    {
        return name;
    }

    public final void setName(String name)
    {
        this.name = sanitizeString(name);
    }

    public final String getSurname()
    {
        return surname;
    }

    public final void setSurname(String surname)
    {
        this.surname = sanitizeString(surname);
    }

    public final String getCompany()
    {
        return company;
    }

    public final void setCompany(String company)
    {
        this.company = sanitizeString(company);
    }

    public final String getTitle()
    {
        return title;
    }

    public final void setTitle(String title)
    {
        this.title = sanitizeString(title);
    }

    public final String getAddress()
    {
        return address;
    }

    public final void setAddress(String address)
    {
        this.address = sanitizeString(address);
    }

    public final String getCity()
    {
        return city;
    }

    public final void setCity(String city)
    {
        this.city = sanitizeString(city);
    }

    public final String getPostalCode()
    {
        return postalCode;
    }

    public final void setPostalCode(String newCode)
    {
        this.postalCode = sanitizeString(newCode);
    }

    public final String getState()
    {
        return state;
    }

    public final void setState(String state)
    {
        this.state = sanitizeString(state);
    }

    public final String getCountry()
    {
        return country;
    }

    public final void setCountry(String country)
    {
        this.country = sanitizeString(country);
    }

    public final List<String> getEmail()
    {
        return email;
    }

    public final void addEmail(String email)
    {
        // An address already in the list is skipped by exact, case-sensitive string match, so
        // adding the same email twice keeps one entry.
        if(!this.email.contains(email))
            this.email.add(email);
    }

    public final String getHomePageUrl()
    {
        return homePageUrl;
    }

    public final void setHomePageUrl(String homePageUrl)
    {
        this.homePageUrl = sanitizeString(homePageUrl);
    }

    public final String getNotes()
    {
        return notes;
    }

    public final void setNotes(String string)
    {
        notes = sanitizeString(string);
    }

    private String sanitizeString(String string)
    {
        // The checks run before trimming, so " - " or " null " pass them and come out as "-" or
        // "null"; for example, " Rome " becomes "Rome" and "NULL" becomes "".
        if(string == null || string.isEmpty() || "null".equalsIgnoreCase(string) || "-".equals(string))
            return "";

        return string.trim();
    }

    public List<String> getPhonesListByType(PhoneType type)
    {
        List<String> list;

        // Switching on a null type throws NullPointerException; any type not matched above, which
        // with the current constants is only HOME, gets the home list.
        switch(type)
        {
            case FAX:
                list = faxes;
                break;

            case MOBILE:
                list  = mobilePhones;
                break;

            case OFFICE:
                list = officePhones;
                break;

            default:
                list = homePhones;
                break;
        }

        return list;
    }

    /**
     * Builds a new list on every call in a fixed order, faxes first, then mobile, office and home,
     * each in insertion order; editing the result does not change the contact.
     */
    public List<PhoneNumber> getAllPhones()
    {
        List<PhoneNumber> allPhones = new ArrayList<>();
        // For example, "Ann" and "Lee" give "Ann Lee", while an empty surname leaves a trailing space.
        String contactName = name + " " + surname;

        for(String phone : faxes)
        {
            PhoneNumber number = new PhoneNumber(contactName, phone, PhoneType.FAX);
            allPhones.add(number);
        }

        for(String phone : mobilePhones)
        {
            PhoneNumber number = new PhoneNumber(contactName, phone, PhoneType.MOBILE);
            allPhones.add(number);
        }

        for(String phone : officePhones)
        {
            PhoneNumber number = new PhoneNumber(contactName, phone, PhoneType.OFFICE);
            allPhones.add(number);
        }

        for(String phone : homePhones)
        {
            PhoneNumber number = new PhoneNumber(contactName, phone, PhoneType.HOME);
            allPhones.add(number);
        }

        return allPhones;
    }

    public final Drawable getImage()
    {
        return image;
    }

    public final void setImage(Context ctx, String base64data)
    {
        // Base64.decode throws IllegalArgumentException on malformed input, and that exception
        // reaches the caller.
        byte[] imageData = Base64.decode(base64data, Base64.DEFAULT);

        // Data of three bytes or fewer is ignored, and so is anything BitmapFactory cannot decode;
        // in both cases the previous image stays.
        if(imageData != null && imageData.length > 3)
        {
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);

            if(bitmap != null)
                image = new BitmapDrawable(ctx.getResources(), bitmap);
        }
    }

    @Override
    public boolean equals(Object object)
    {
        boolean result = false;

        if(object instanceof Contact)
        {
            Contact contact = (Contact)object;
            // Only name and surname count, compared case-sensitively after sanitizing, so two
            // contacts with the same names but different phones are equal.
            result = (contact.name.equals(name)) && (contact.surname.equals(surname));
        }

        return result;
    }

    @Override
    public int hashCode()
    {
        // Combines every string and list field using the usual multiplier of 31; the image is left
        // out.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((address == null) ? 0 : address.hashCode());
        result = prime * result + ((city == null) ? 0 : city.hashCode());
        result = prime * result + ((company == null) ? 0 : company.hashCode());
        result = prime * result + ((country == null) ? 0 : country.hashCode());
        result = prime * result + ((email == null) ? 0 : email.hashCode());
        result = prime * result + ((faxes == null) ? 0 : faxes.hashCode());
        result = prime * result + ((homePageUrl == null) ? 0 : homePageUrl.hashCode());
        result = prime * result + ((homePhones == null) ? 0 : homePhones.hashCode());
        result = prime * result + ((mobilePhones == null) ? 0 : mobilePhones.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((notes == null) ? 0 : notes.hashCode());
        result = prime * result + ((officePhones == null) ? 0 : officePhones.hashCode());
        result = prime * result + ((postalCode == null) ? 0 : postalCode.hashCode());
        result = prime * result + ((state == null) ? 0 : state.hashCode());
        result = prime * result + ((surname == null) ? 0 : surname.hashCode());
        result = prime * result + ((title == null) ? 0 : title.hashCode());

        return result;
    }
}
