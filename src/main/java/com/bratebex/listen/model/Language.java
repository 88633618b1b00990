package com.bratebex.listen.model;

/**
 * One language of the languages feed: its code ("en") and its texts. getLanguageString reads the
 * texts by field name.
 */
public class Language
{
    public String code;
    public LanguageStrings strings;
}
