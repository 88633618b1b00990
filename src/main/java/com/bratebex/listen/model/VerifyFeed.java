/*
 * Feed that attaches the app's current authorization token to its request, stores the
 * authorization headers of each response in the application, and tells observers whether the
 * response's verify/account value is true, or false on any parse error.
 */
package com.bratebex.listen.model;

import com.bratebex.listen.controller.ListenMainApplication;
import com.renvolia.framework.model.okhttp3.Feed;
import com.renvolia.framework.utils.Log;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import okhttp3.Headers;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class VerifyFeed extends Feed {

    @Override
    public void startFeed() {
        Log.d("AUTH startFeed() - InitFeed");
        String authToken = ListenMainApplication.getInstance().getAuthorizationToken();
        if (authToken != null) {
            Log.d("AUTH Adding Authorization header");
            replaceHeader("Authorization", authToken);
        }
        else {
            Log.d("AUTH Deleting Authorization header");
            removeHeader("Authorization");
        }
        super.startFeed();
    }

    @Override
    public void handleHeaders(Headers headers) {
        Log.d("AUTH handleHeaders() - VerifyFeed");

        if (headers != null) {
            Log.d("AUTH headers: " + headers.names());

            String xAuth = null;
            String xWarning = null;
            long xAuthExpiry = 0;

            if (headers.get("X-Authorization") != null) {
                xAuth = headers.get("X-Authorization");
            }

            if (headers.get("X-Warning") != null) {
                xWarning = headers.get("X-Warning");
            }

            if (headers.get("X-Authorization-Expiry") != null) {
                try {
                    xAuthExpiry = Long.parseLong(headers.get("X-Authorization-Expiry"));
                } catch (Exception e) {}
            }

            ListenMainApplication.getInstance().setAuthorizationInfo(xAuth, xWarning, xAuthExpiry);
        }
    }

    @Override
    public void parseData(InputSource is) {
        try {
            Document doc;
            doc = builder.parse(is);
            XPath xpath = XPathFactory.newInstance().newXPath();

            setChanged();
            //noinspection RedundantCast
            notifyObservers(Boolean.valueOf((String)xpath.evaluate("verify/account", doc, XPathConstants.STRING)));
        } catch (Exception e) {
            Log.e("Error: " + e.getMessage());
            e.printStackTrace();
            // setChanged precedes each notifyObservers call; observers get false when the body
            // cannot be parsed.
            setChanged();
            notifyObservers(Boolean.valueOf(false));
        }
    }

}
