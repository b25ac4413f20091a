/*
 * Immutable description of one main-menu row, made of icon and label resource ids, a click
 * listener, and a checkbox's value and visibility, all fixed at construction.
 */
package com.normevex.softphone.params;

import android.view.View;

public class MainMenuItem
{
    private final int imageResourceId;
    private final int textResourceId;
    private final View.OnClickListener listener;
    private final boolean checkBoxValue;
    private final boolean checkBoxVisible;

    /**
     * Arguments are stored as given; nothing here checks the resource ids or the listener.
     */
    public MainMenuItem(int imageId, int textId, View.OnClickListener clickListener, boolean checkBoxValue, boolean checkBoxVisible)
    {
        this.imageResourceId = imageId;
        this.textResourceId = textId;
        this.listener = clickListener;
        this.checkBoxValue = checkBoxValue;
        this.checkBoxVisible = checkBoxVisible;
    }

    public final int getImageResourceId()
    {
        return imageResourceId;
    }

    public final int getTextResourceId()
    {
        return textResourceId;
    }

    public final View.OnClickListener getOnClickListener()
    {
        return listener;
    }

    public final boolean getCheckBoxValue()
    {
        return checkBoxValue;
    }

    public final boolean isCheckBoxVisible()
    {
        return checkBoxVisible;
    }
}
