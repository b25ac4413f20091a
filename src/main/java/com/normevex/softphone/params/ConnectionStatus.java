/*
 * Integer codes for the outcome of a login or connection attempt, numbered 1 to 7; a value of 0
 * matches none of them.
 */
package com.normevex.softphone.params;

public class ConnectionStatus
{
    public static final int LOGIN_ERROR = 1;
    public static final int NO_LICENSE = 2;
    public static final int LOGIN_OK = 3;
    public static final int NO_SIP_ACCOUNTS = 4;
    public static final int XMPP_LOGIN_ERROR = 5;
    public static final int NO_INTERNET_CONNECTION = 6;
    public static final int CAPTIVE_PORTAL_DETECTED = 7;
}
