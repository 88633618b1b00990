package com.norrilor.serendipity.internal.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Pair;

import androidx.annotation.NonNull;

import java.security.SecureRandom;

/**
 * Hands out the passphrase of the SDK's databases. It is made once per install from 32 random
 * bytes and kept in a preferences file of its own, so clearing the SDK's settings does not lose it.
 */
public class AesCbcWithIntegrity {

    private static final String PREFERENCE_NAME = "norrilor_database_keys";
    private static final String KEY_PASSPHRASE = "DATABASE_PASSPHRASE";

    /**
     * first is the passphrase (the key bytes in Base64), second the key bytes.
     */
    @NonNull
    public static synchronized Pair<String, byte[]> a(@NonNull Context context) {
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        String passphrase = preferences.getString(KEY_PASSPHRASE, null);
        if (passphrase == null) {
            byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            passphrase = Base64.encodeToString(key, Base64.NO_WRAP);
            preferences.edit().putString(KEY_PASSPHRASE, passphrase).commit();
        }
        return new Pair<>(passphrase, Base64.decode(passphrase, Base64.NO_WRAP));
    }

    @NonNull
    public static Pair<String, byte[]> getDatabaseKeys(@NonNull Context context) {
        return a(context);
    }
}
