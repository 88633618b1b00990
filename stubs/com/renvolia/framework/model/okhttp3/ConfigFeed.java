/* Stand-in for the app framework's config feed: an XML document of named sections holding keyed values,
       <config>
           <section name="all">
               <languageUrl>https://...</languageUrl>
           </section>
       </config>
   (any root element; each child element of a section is a key, its text the value). getValue answers from the
   last document loaded; observers get this feed after each load. */
package com.renvolia.framework.model.okhttp3;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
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
            NodeList sectionNodes = document.getDocumentElement().getElementsByTagName("section");
            for (int i = 0; i < sectionNodes.getLength(); i++) {
                Element section = (Element) sectionNodes.item(i);
                Map<String, String> values = parsed.get(section.getAttribute("name"));
                if (values == null) parsed.put(section.getAttribute("name"), values = new HashMap<>());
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
