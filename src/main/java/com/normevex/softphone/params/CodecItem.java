package com.normevex.softphone.params;

/**
 * Immutable description of one Doubango codec. Two items are equal when their ids are, so a list
 * still finds a codec after its item was replaced by one with another state.
 */
public class CodecItem
{
    private final int id;
    private final String name;
    private final String description;
    private final boolean enabled;

    public CodecItem(int id, String name, String description, boolean enabled)
    {
        this.id = id;
        this.name = name;
        this.description = description;
        this.enabled = enabled;
    }

    public final int getId()
    {
        return id;
    }

    public final String getName()
    {
        return name;
    }

    public final String getDescription()
    {
        return description;
    }

    public final boolean isEnabled()
    {
        return enabled;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof CodecItem && ((CodecItem) other).id == id;
    }

    @Override
    public int hashCode()
    {
        return id;
    }
}
