/* Stand-in for the app framework's config feed: an XML document of sections holding keyed values,
       <config>
           <all>
               <languageUrl>https://...</languageUrl>
           </all>
       </config>
   (any root element; each child of the root is a section named by its element, each child of a section a key,
   its text the value). getValue answers from the last document loaded; observers get this feed after each
   load. */
package com.renvolia.framework.model.okhttp3;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.util.HashMap;
import java.util.Map;

public class ConfigFeed extends Feed {

    private volatile Map<String, Map<String, String>> sections = new HashMap<>();

    @Override
    public void parseData(InputSource data) {
        Map<String, Map<String, String>> parsed = new HashMap<>();
        try {
            Document document = builder.parse(data);
            for (Node section = document.getDocumentElement().getFirstChild(); section != null; section = section.getNextSibling()) {
                if (section.getNodeType() != Node.ELEMENT_NODE) continue;
                Map<String, String> values = parsed.get(section.getNodeName());
                if (values == null) parsed.put(section.getNodeName(), values = new HashMap<>());
                for (Node child = section.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (child.getNodeType() == Node.ELEMENT_NODE) values.put(child.getNodeName(), child.getTextContent().trim());
                }
            }
        } catch (Exception e) {
            setChanged();
            notifyObservers(e);
            return;
        }
        sections = parsed;
        setChanged();
        notifyObservers(this);
    }

    /** The value, or null when the section or key is absent. */
    public String getValue(String section, String key) {
        Map<String, String> values = sections.get(section);
        return values == null ? null : values.get(key);
    }

    public boolean hasValue(String section, String key) {
        return getValue(section, key) != null;
    }
}
