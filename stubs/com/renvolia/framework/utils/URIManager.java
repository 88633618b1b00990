/* Stand-in for the app framework's link dispatcher: turns a non-web URL (mail, phone, sms, store, app links) into the Intent that opens it. */
package com.renvolia.framework.utils;

import android.content.Intent;
import android.net.Uri;

public class URIManager {

    /** Returns null for an empty URL; subject and body are added to mail and sms intents when given. */
    public static Intent actionURI(String url, String subject, String body) {
        if (url == null || url.trim().isEmpty()) return null;
        Uri uri = Uri.parse(url.trim());
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        Intent intent;
        switch (scheme) {
            case "mailto":
            case "sms":
            case "smsto":
                intent = new Intent(Intent.ACTION_SENDTO, uri);
                if (subject != null) intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                if (body != null) {
                    intent.putExtra(Intent.EXTRA_TEXT, body);
                    intent.putExtra("sms_body", body);
                }
                break;
            case "tel":
                intent = new Intent(Intent.ACTION_DIAL, uri);
                break;
            case "":
                return null;
            default:
                intent = new Intent(Intent.ACTION_VIEW, uri);
        }
        return intent;
    }
}
