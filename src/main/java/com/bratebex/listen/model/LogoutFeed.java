package com.bratebex.listen.model;

import com.renvolia.framework.model.okhttp3.Feed;
import com.renvolia.framework.utils.Log;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Logs the user out (logout/...). The answer, <logout><loggedOut/><error/><popupMessage/></logout>,
 * lands in the public fields before observers are notified. A failed load or parse counts as an
 * error.
 */
public class LogoutFeed extends Feed {

    public boolean loggedOut = false;
    public boolean error = false;
    public String popupMessage;

    @Override
    public void parseData(InputSource is) {
        loggedOut = false;
        error = false;
        popupMessage = null;
        try {
            Document doc = builder.parse(is);
            XPath xpath = XPathFactory.newInstance().newXPath();

            loggedOut = Boolean.parseBoolean(xpath.evaluate("logout/loggedOut", doc).trim());
            error = Boolean.parseBoolean(xpath.evaluate("logout/error", doc).trim());
            String message = xpath.evaluate("logout/popupMessage", doc).trim();
            popupMessage = message.isEmpty() ? null : message;
        } catch (Exception e) {
            Log.e("Error: " + e.getMessage());
            error = true;
        }
        setChanged();
        notifyObservers(this);
    }

    @Override
    public void notifyObservers(Object data) {
        if (data instanceof Exception) {
            loggedOut = false;
            error = true;
            popupMessage = null;
        }
        super.notifyObservers(data);
    }
}
