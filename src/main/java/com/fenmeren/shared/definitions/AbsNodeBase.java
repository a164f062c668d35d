/*
 * Gives nodes text, hint and icon data, each accepted as a child element or as an attribute, and
 * builds a display string from the text.
 */
package com.fenmeren.shared.definitions;

//Defines a base tag
public abstract class AbsNodeBase extends AbsNode {
    //Tags
    protected static final String BOTH_TEXT = "text";
    protected static final String BOTH_HINT = "hint";
    protected static final String BOTH_ICON = "icon";

    //Default constructor
    public AbsNodeBase(Abs parentNode) {
        super(parentNode);
    }

    //Some general getters
    public AbsData text() {
        // A node without a text tag gets an empty placeholder, not null.
        return get_data(BOTH_TEXT, AbsData.class);
    }
    public AbsData hint() {
        return get_data(BOTH_HINT, AbsData.class);
    }
    public AbsData icon() {
        return get_data(BOTH_ICON, AbsData.class);
    }

    //Default toString
    @Override
    public final String toString() {
        // Falls back from the system-language text to the uid and then to Object's default string,
        // so the result is never empty.
        String ret = text().toString();
        if (ret.isEmpty()) ret = uid();
        return (ret == null || ret.isEmpty() ? super.toString() : ret);
    }

    //Function callback to get allowed tags for this node
    @Override
    protected AllowedTags getAllowedTags() {
        AllowedTags ret = super.getAllowedTags();
        // Because these are AbsData classes, AbsNode.parse also accepts the same names as
        // attributes.
        ret.put(BOTH_TEXT, AbsData.class);
        ret.put(BOTH_HINT, AbsData.class);
        ret.put(BOTH_ICON, AbsData.class);
        return ret;
    }

}
