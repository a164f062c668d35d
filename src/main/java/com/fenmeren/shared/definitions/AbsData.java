/*
 * Holds one text value per key, where the key is built from the tag's attributes such as its
 * language. parse sends each attribute name to processAttribute, which returns a field position,
 * and then stores the element's text under the key those positions form. toString looks up the
 * value for the system language, falls back to the value stored with no attributes, and expands
 * tokens in the result. Subclasses add key parts by returning further positions from
 * processAttribute.
 */
package com.fenmeren.shared.definitions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

//Defines a data tag
public class AbsData extends Abs {
    //Data fields
    protected final HashMap<String, String> map;

    //Default constructor
    public AbsData(Abs parentNode) {
        super(parentNode);
        this.map = new HashMap<String, String>();
    }

    //Returns system language in ISO format
    public static final String sysLang() {
        String ret = Locale.getDefault().getLanguage();
        // An empty language would build the same key as the unlocalized value, so "en" is used
        // instead.
        if (ret == null || ret.isEmpty()) ret = "en";
        return ret;
    }

    //Check if this data is NULL
    public final boolean isNull() {
        // True until a value is parsed or set, as on an empty placeholder instance.
        return this.map.isEmpty();
    }

    //Return the default system language data
    @Override
    public final String toString() {
        //Get default data
        String ret = get(sysLang());
        // If there is neither a system-language value nor one stored with no attributes, the
        // result is empty and no token processing runs.
        if (ret == null) ret = get();

        //Process tokens
        return ret == null ? "" : processTokens(ret);
    }

    //Get data
    protected final String get() {
        return this.map.get(key());
    }

    protected final String get(String lang) {
        return this.map.get(key(lang));
    }

    //Attribute definitions
    private static final int FPOS_LANG = 0;
    private static final String ATTR_LANG = "lang";

    //Parse an XML stream
    @Override
    protected final void parse(XmlPullParser xml, String tag) throws Exception {
        xml.require(XmlPullParser.START_TAG, null, tag);
        final ArrayList<String> fields = new ArrayList<String>();
        for (int i=0; i<xml.getAttributeCount(); i++) {
            final String name = xml.getAttributeName(i);
            final String value = xml.getAttributeValue(i);
            final int field_no = processAttribute(name, value);
            if (field_no == -1)
                throw new XmlPullParserException("Attribute '" + name + "' is not supported by this data tag.");
            while (fields.size() <= field_no) fields.add(null);
            fields.set(field_no, value);
        }
        final String data;
        // Only a direct text child is taken, and the element must close right after it, so nested
        // elements fail the END_TAG check.
        if (xml.next() == XmlPullParser.TEXT) {
            data = xml.getText();
            xml.next();
        } else data = null;
        xml.require(XmlPullParser.END_TAG, null, tag);
        set(data, fields.toArray(new String[0]));
    }

    //Function callback to process an attribute
    protected int processAttribute(String name, String value) throws Exception {
        // Returning -1 makes parse throw, and the position decides where the value sits in the
        // key.
        int ret = -1;
        if (ATTR_LANG.equals(name)) {
            ret = FPOS_LANG;
        }
        return ret;
    }


    //Set data
    protected final String set(String data, String... fields) {
        // Returns the value already stored under that key, so a later tag with the same attributes
        // replaces an earlier one.
        return this.map.put(key(fields), data);
    }

    //Safe copy from
    protected static final <T extends AbsData> T copyFrom(Abs parent, T source) throws Exception {
        // The copy has the source's concrete class, the given parent and its own map, so later set
        // calls on one side do not affect the other.
        T ret;
        if (source == null) {
            ret = null;
        } else {
            Class<? extends AbsData> clazz = source.getClass();
            ret = (T) newInstance(parent, clazz);
            ret.map.putAll(source.map);
        }
        return ret;
    }


    //Gets the specified key (LANGUAGE, REGION, SHAPE, ...)
    protected static final String key(String... fields) {
        // Builds the key from the last field to the first, dropping empty fields but keeping the
        // '|' before a non-empty later field: ("en","3") gives "en|3", (null,"3") gives "|3",
        // ("en") and ("en",null) give "en", and no fields gives "".
        final StringBuilder sb = new StringBuilder();
        if (fields != null && fields.length > 0) {
            for (int i=fields.length-1; i>=0; i--) {
                String curField = fields[i];
                if (curField == null) curField = "";
                if (!curField.isEmpty())
                    sb.insert(0, curField);
                if (i > 0 && sb.length() > 0)
                    sb.insert(0, '|');
            }
        }
        return sb.toString();
    }

}
