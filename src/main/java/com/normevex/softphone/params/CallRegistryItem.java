package com.normevex.softphone.params;

/**
 * One call of the PBX's call registry: the other party's number, the direction and the start and
 * end times in millis.
 */
public class CallRegistryItem
{
    public enum CallType { INCOMING, OUTGOING, MISSED }

    private String number = "";
    private CallType callType = CallType.MISSED;
    private long startTime;
    private long endTime;

    public final String getNumber()
    {
        return number;
    }

    public final void setNumber(String number)
    {
        this.number = number;
    }

    public final CallType getCallType()
    {
        return callType;
    }

    public final void setCallType(CallType callType)
    {
        this.callType = callType;
    }

    public final long getStartTime()
    {
        return startTime;
    }

    public final void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }

    public final long getEndTime()
    {
        return endTime;
    }

    public final void setEndTime(long endTime)
    {
        this.endTime = endTime;
    }
}
