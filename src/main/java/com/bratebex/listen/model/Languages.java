/*
 * Holds a list of Language entries and finds one by its code, ignoring case.
 */
package com.bratebex.listen.model;

import java.util.ArrayList;

public class Languages
{
    public ArrayList<Language> languages;

    /**
     * Returns the first entry whose code matches ignoring case, so "EN" finds "en". A null code, a
     * null list or no match returns null, and null entries or null codes are skipped.
     */
    public Language getLanguage(String code)
    {
        if (code == null || languages == null)
        {
            return null;
        }
        for (Language language : languages)
        {
            if (language != null)
            {
                if (language.code != null && language.code.equalsIgnoreCase(code))
                {
                    return language;
                }
            }
        }
        return null;
    }

}
