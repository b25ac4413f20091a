/*
 * Holds one automation entry, made of a label, a number to call, DTMF digits and a hang-up flag,
 * and converts it to and from JSON using the same four field keys. toString writes the JSON text,
 * fromJSON reads such an object back, and equals and hashCode compare all four fields.
 */
package com.normevex.softphone.params;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

public class AutomationItem
{
    private static final String FIELD_NUMBER_TO_CALL = "numberToCall";
    private static final String FIELD_DTMF_DIGITS = "dtmfDigits";
    private static final String FIELD_HANG_UP_CALL = "hangUpCall";
    private static final String FIELD_LABEL = "label";

    /**
     * Fields start empty or false so that equals, which calls equals on each string, works on a
     * fresh item; the setters store whatever they are given.
     */
    private String label = "";
    private String numberToCall = "";
    private String dtmfDigits = "";
    private boolean hangUpCall = false;

    public final String getNumberToCall()
    {
        return numberToCall;
    }

    public final void setNumberToCall(String numberToCall)
    {
        this.numberToCall = numberToCall;
    }

    public final String getDtmfDigits()
    {
        return dtmfDigits;
    }

    public final void setDtmfDigits(String dtmfDigits)
    {
        this.dtmfDigits = dtmfDigits;
    }

    public final boolean isHangUpCall()
    {
        return hangUpCall;
    }

    public final void setHangUpCall(boolean hangUpCall)
    {
        this.hangUpCall = hangUpCall;
    }

    public final String getLabel()
    {
        return label;
    }

    public final void setLabel(String newLabel)
    {
        this.label = newLabel;
    }

    @Override
    public String toString()
    {
        JSONObject obj = new JSONObject();
        // If any put throws JSONException, the exception is dropped and the empty string is
        // returned instead of partial JSON.
        String result = "";

        try
        {
            obj.put(FIELD_NUMBER_TO_CALL, numberToCall);
            obj.put(FIELD_DTMF_DIGITS, dtmfDigits);
            obj.put(FIELD_HANG_UP_CALL, hangUpCall);
            obj.put(FIELD_LABEL, label);
            result = obj.toString();
        }
        catch (JSONException e){}

        return result;
    }

    public static AutomationItem fromJSON(JSONObject json)
    {
        AutomationItem newItem = new AutomationItem();
        // Each opt call falls back to the empty string or false when a key is absent, so a partial
        // object still yields a complete item; for example, {"label":"A"} gives label "A" with no
        // number, no digits and no hang-up.
        newItem.setNumberToCall(json.optString(FIELD_NUMBER_TO_CALL, ""));
        newItem.setDtmfDigits(json.optString(FIELD_DTMF_DIGITS, ""));
        newItem.setHangUpCall(json.optBoolean(FIELD_HANG_UP_CALL, false));
        newItem.setLabel(json.optString(FIELD_LABEL, ""));

        return newItem;
    }

    @Override
    public boolean equals(Object object)
    {
        boolean result = false;

        if(object instanceof AutomationItem)
        {
            AutomationItem item = (AutomationItem)object;

            result = (hangUpCall == item.hangUpCall) &&
                    label.equals(item.label) &&
                    numberToCall.equals(item.numberToCall) &&
                    dtmfDigits.equals(item.dtmfDigits);
        }

        return result;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same four fields that equals compares, so equal items always get equal hash
        // codes.
        return Arrays.hashCode(new Object[] {hangUpCall, label, numberToCall, dtmfDigits});
    }
}
