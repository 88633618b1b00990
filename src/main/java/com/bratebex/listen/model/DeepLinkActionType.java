/*
 * Lists the actions a deep link can ask for, each paired with a fixed integer so an action can be
 * stored as an int and restored through fromInt.
 */
package com.bratebex.listen.model;

public enum DeepLinkActionType
{

    HOME(0),
    SHOWS(1),
    QUEUE(2),
    SETTINGS(3),
    LISTEN_AGAIN(4),
    BOX_SET(5),
    PODCAST(6),
    RADIO(7),
    STATION_CODE(8),
    WEB(9),
    LOGIN(10),
    NONE(11),
    BRAND(12);

    private final int value;

    DeepLinkActionType(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /**
     * Maps each code from 0 to 12 back to the constant declared with it. Any other value returns
     * null, so callers must check the result before use.
     */
    public static DeepLinkActionType fromInt(int i)
    {
        switch (i)
        {
            case(0):
                return HOME;

            case(1):
                return SHOWS;

            case(2):
                return QUEUE;

            case(3):
                return SETTINGS;

            case(4):
                return LISTEN_AGAIN;

            case(5):
                return BOX_SET;

            case(6):
                return PODCAST;

            case(7):
                return RADIO;

            case(8):
                return STATION_CODE;

            case(9):
                return WEB;

            case(10):
                return LOGIN;

            case(11):
                return NONE;

            case(12):
                return BRAND;
        }

        return null;
    }
}
