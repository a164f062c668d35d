/*
 * Extends a data tag with an index attribute, so a value can be given per array position as well
 * as per language, and formats the chosen text with that position.
 */
package com.fenmeren.shared.definitions;

import org.xmlpull.v1.XmlPullParserException;

//Defines an int-array data tag
public final class AbsDataArray extends AbsData {

    //Default constructor
    public AbsDataArray(Abs parentNode) {
        super(parentNode);
    }

    //Return the default system language data
    public final String toString(int index) {
        //Get real index
        int real_index = index + (parent() instanceof AbsNodeBaseArray ? ((AbsNodeBaseArray)parent()).minIndex() : 0);

        //Retrieve data
        String lang = sysLang();
        // Lookup runs from most to least specific: language and index, language only, index only,
        // then no attributes. The text found is passed to String.format with the real index, so
        // "Input %d" at real index 1 becomes "Input 1".
        String ret = get(lang, real_index);
        if (ret == null) ret = get(lang);
        if (ret == null) ret = get(real_index);
        if (ret == null) ret = get();

        //Apply text-properties
        ret = (ret != null ? String.format(ret, real_index) : "");

        //Process tokens
        return processTokens(ret);
    }
    protected final String get(int index) {
        // Matches the key parse builds for an element with only an index, such as "|3".
        return this.map.get(key(null, String.valueOf(index)));
    }
    protected final String get(String lang, int index) {
        return this.map.get(key(lang, String.valueOf(index)));
    }

    //Attribute definitions
    private static final int FPOS_INDEX = 1;
    private static final String ATTR_INDEX = "index";

    //Function callback to process an attribute
    @Override
    protected final int processAttribute(String name, String value) throws Exception {
        int ret = -1;
        if (ATTR_INDEX.equals(name)) {
            try {
                // The value is only validated here; parse puts the attribute text itself into the
                // key.
                Integer.parseInt(value);
                ret = FPOS_INDEX;
            } catch (Throwable t) {
                throw new XmlPullParserException("Attribute 'index' must be a valid integer value.");
            }
        } else {
            // Other names such as lang fall through to AbsData, so lang keeps position 0 and index
            // takes position 1.
            ret = super.processAttribute(name, value);
        }
        return ret;
    }
}
