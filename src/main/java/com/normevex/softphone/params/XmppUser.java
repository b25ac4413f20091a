/*
 * Models a chat contact with a name, username, presence state, status message and avatar, sortable
 * for a contact list and passable between Android components as a Parcelable. Presence is read
 * from a Smack Presence packet and mapped onto a local enum. The parcel carries the name,
 * username, status message and presence ordinal in that order, which the private constructor reads
 * back in the same order; the avatar is not parceled. Equality and the hash code rest on the
 * username alone.
 */
package com.normevex.softphone.params;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import org.jivesoftware.smack.packet.Presence;

public class XmppUser implements Parcelable,Comparable<XmppUser>
{
    public static final Parcelable.Creator<XmppUser> CREATOR = new Parcelable.Creator<XmppUser>()
    {
        @Override
        public XmppUser createFromParcel(Parcel in)
        {
            return new XmppUser(in);
        }

        @Override
        public XmppUser[] newArray(int size)
        {
            return new XmppUser[size];
        }
    };

    /**
     * Order matters twice: compareTo sorts by ordinal, putting AVAILABLE first and OFFLINE last,
     * and parcels store the ordinal, so changing the order changes both.
     */
    public enum PresenceStatus
    {
        AVAILABLE, CHAT, AWAY, EXTENDED_AWAY, DO_NOT_DISTURB, OFFLINE
    }

    /**
     * The no-argument constructor leaves name null, so getDisplayName falls back to the username
     * until a name is set.
     */
    private String name;
    private String username;
    private PresenceStatus presenceStatus;
    private String statusMessage;
    private Drawable avatar;

    public XmppUser()
    {
        username = "unknown";
        presenceStatus = PresenceStatus.OFFLINE;
        statusMessage = "";
        avatar = null;
    }

    private XmppUser(Parcel in)
    {
        name = in.readString();
        username = in.readString();
        statusMessage = in.readString();
        // Reads must mirror the order in writeToParcel exactly; the copy's avatar stays null.
        presenceStatus = PresenceStatus.values()[in.readInt()];
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        parcel.writeString(name);
        parcel.writeString(username);
        parcel.writeString(statusMessage);
        parcel.writeInt(presenceStatus.ordinal());
    }

    public final String getName()
    {
        return name;
    }

    public final void setName(String name)
    {
        this.name = name;
    }

    public final String getUsername()
    {
        return username;
    }

    public final void setUsername(String username)
    {
        this.username = username;
    }

    public final String getDisplayName()
    {
        // For example, name "Ann" gives "Ann", while a null or empty name gives the username,
        // which is "unknown" on a fresh object.
        return (name != null && !name.isEmpty()) ? name : username;
    }

    public final void setPresence(Presence presencePacket)
    {
        // A missing packet and an unavailable one both mean OFFLINE; an available packet with no
        // mode counts as AVAILABLE.
        if(presencePacket == null)
            this.presenceStatus = PresenceStatus.OFFLINE;
        else if(presencePacket.isAvailable())
        {
            Presence.Mode newMode = presencePacket.getMode();

            if(newMode == null)
                this.presenceStatus = PresenceStatus.AVAILABLE;
            else
                this.presenceStatus = getPresenceStatus(newMode);
        }
        else
            this.presenceStatus = PresenceStatus.OFFLINE;
    }

    private PresenceStatus getPresenceStatus(Presence.Mode presenceMode)
    {
        PresenceStatus newStatus;

        // Maps Smack modes one to one onto the local enum; any other mode falls to OFFLINE.
        switch(presenceMode)
        {
            case chat:
                newStatus = PresenceStatus.CHAT;
                break;
            case available:
                newStatus = PresenceStatus.AVAILABLE;
                break;
            case away:
                newStatus = PresenceStatus.AWAY;
                break;
            case xa:
                newStatus = PresenceStatus.EXTENDED_AWAY;
                break;
            case dnd:
                newStatus = PresenceStatus.DO_NOT_DISTURB;
                break;
            default:
                newStatus = PresenceStatus.OFFLINE;
                break;
        }

        return newStatus;
    }

    public final boolean isOnline()
    {
        // Every status except OFFLINE, including away and do-not-disturb, counts as online.
        return !this.presenceStatus.equals(PresenceStatus.OFFLINE);
    }

    public final PresenceStatus getPresenceStatus()
    {
        return presenceStatus;
    }

    public final String getStatusMessage()
    {
        return statusMessage;
    }

    public final void setStatusMessage(String newStatus)
    {
        // Null becomes "", so after this setter getStatusMessage returns "" rather than null.
        if(newStatus == null)
            statusMessage = "";
        else
            statusMessage = newStatus;
    }

    public final void setAvatar(Drawable newAvatar)
    {
        // A null avatar is ignored, so an existing avatar cannot be cleared through this setter.
        if(newAvatar != null)
            avatar = newAvatar;
    }

    public final Drawable getAvatar()
    {
        return avatar;
    }

    @Override
    public String toString()
    {
        // Uses name rather than getDisplayName, so a user with no name prints "null" followed by
        // the presence.
        return name + "\n" + presenceStatus;
    }

    @Override
    public boolean equals(Object obj)
    {
        boolean result = false;

        // Identity is the username alone, and hashCode follows it.
        if(obj instanceof XmppUser)
            result = ((XmppUser)obj).username.equals(username);

        return result;
    }

    @Override
    public int hashCode()
    {
        return username.hashCode();
    }

    /**
     * Sorts first by presence in enum order, available before offline, then by display name, which
     * is case-sensitive, then by username, so that two contacts with the same name both stay.
     */
    @Override
    public int compareTo(XmppUser other)
    {
        int result = 0;
        int thisUserStatus = this.presenceStatus.ordinal();
        int otherUserStatus = other.presenceStatus.ordinal();

        if(thisUserStatus < otherUserStatus)
            result = -1;
        else if(thisUserStatus > otherUserStatus)
            result = 1;
        else
            result = this.getDisplayName().compareTo(other.getDisplayName());

        if(result == 0)
            result = this.username.compareTo(other.username);

        return result;
    }
}
