/*
 * Builds a tree of nodes from XML. Each node keeps plain attributes, data children keyed by tag
 * name, and child nodes grouped into lists by their list group. parse checks every attribute and
 * child element against what the subclass returns from getAllowedAttr and getAllowedTags, then
 * creates the children and parses them recursively. Prefixed child tags reuse existing nodes:
 * inherit- copies a node found by uid here or in an ancestor, rewrite- parses again into a child
 * in place, destroy- removes a child, and reset- clears a data value. recursiveApply then walks
 * the tree so that children are applied before their parent.
 */
package com.fenmeren.shared.definitions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

//Abstract definition for any node
public abstract class AbsNode extends Abs {
    //Attribute definitions
    protected final HashMap<String, String> attr;
    /**
     * Data children by tag name; parsing the same data tag again reuses the same instance.
     */
    protected final HashMap<String, AbsData> data;
    /**
     * Child node lists keyed by each child's getListGroup value.
     */
    protected final HashMap<String, AbsList> list;

    //Default constructor
    public AbsNode(Abs parentNode) {
        super(parentNode);
        attr = new HashMap<String, String>();
        data = new HashMap<String, AbsData>();
        list = new HashMap<String, AbsList>();
    }

    //Some base getters
    public final String uid() {
        return attr.get(ATTR_UID);
    }
    public final String grv() {
        return attr.get(ATTR_GRV);
    }

    //Attribute names
    static final String ATTR_UID = "uid";
    static final String ATTR_GRV = "grv";
    static final String FROM_UID = "fromUid";

    //Parse an XML stream
    @Override
    protected void parse(XmlPullParser xml, String tag) throws Exception {
        xml.require(XmlPullParser.START_TAG, null, tag);
        AllowedAttr aattr = getAllowedAttr();
        AllowedTags atags = getAllowedTags();
        for (int i = 0; i < xml.getAttributeCount(); i++) {
            final String attr_name = xml.getAttributeName(i);
            // On inherit-, rewrite- and destroy- tags, fromUid picks the target node and is not
            // stored as one of its attributes.
            if (FROM_UID.equals(attr_name) && isSpecialTag(tag)) continue;
            // An attribute named like an allowed data tag becomes that data's unlocalized value,
            // so text="Hi" acts like a text element with no attributes.
            if (atags.containsKey(attr_name) && AbsData.class.isAssignableFrom(atags.get(attr_name))) {
                final Class<? extends AbsData> dataClass = (Class<? extends AbsData>) atags.get(attr_name);
                final AbsData cur_data = createDataInstance(attr_name, dataClass);
                cur_data.set(xml.getAttributeValue(i));
            } else if (aattr.contains(attr_name)) {
                attr.put(attr_name, xml.getAttributeValue(i));
            } else {
                throw new XmlPullParserException("Unsupported attribute '" + attr_name + "' found in this node tag.");
            }
        }
        // nextTag skips whitespace and throws on other text, so each child handled here begins at
        // a START_TAG.
        while (xml.nextTag() != XmlPullParser.END_TAG) {
            final String curName = xml.getName();
            if (xml.getEventType() != XmlPullParser.START_TAG || curName == null)
                throw new XmlPullParserException("Not a valid start_tag found inside this node tag.");
            // reset-X must be an empty element naming an allowed data tag. It clears what X holds
            // so far, such as values copied from an inherited node, and does nothing when X is
            // absent.
            if (curName.length() > RESET.length() && curName.startsWith(RESET)) {
                String data_name = curName.substring(RESET.length());
                if (atags.containsKey(data_name) && AbsData.class.isAssignableFrom(atags.get(data_name))) {
                    final AbsData cur_data = data.get(data_name);
                    if (cur_data != null) cur_data.map.clear();
                    xml.nextTag();
                    xml.require(XmlPullParser.END_TAG, null, curName);
                } else
                    throw new XmlPullParserException("Not a valid data tag requested by '" + curName + "'.");
            } else if (atags.containsKey(curName)) {
                final Abs cur_node;
                // The prefixed name itself must be in the allowed tags, as AllowedTags.all
                // registers it. The returned node is then parsed, so an inherited or rewritten
                // node takes the element's attributes and children on top of what it already had,
                // and even a destroyed node consumes its element this way.
                if (curName.startsWith(INHERIT)) {
                    cur_node = inheritInstance(xml, atags.get(curName));
                } else if (curName.startsWith(REWRITE)) {
                    cur_node = rewriteInstance(xml, atags.get(curName));
                } else if (curName.startsWith(DESTROY)) {
                    cur_node = destroyInstance(xml, atags.get(curName));
                } else {
                    cur_node = createInstance(curName, atags.get(curName));
                }
                cur_node.parse(xml, curName);
            } else {
                throw new XmlPullParserException("Unsupported tag '" + curName + "' found inside this node tag.");
            }
        }
        xml.require(XmlPullParser.END_TAG, null, tag);
    }

    //Function callback to get allowed attributes for this node
    protected AllowedAttr getAllowedAttr() {
        // Subclasses add their own names to this set; by default only uid and grv are accepted.
        AllowedAttr ret = new AllowedAttr();
        ret.add(ATTR_UID);
        ret.add(ATTR_GRV);
        return ret;
    }

    //Function callback to get allowed tags for this node
    protected AllowedTags getAllowedTags() {
        // Empty here, so a node that does not override this rejects every child element and every
        // data attribute.
        return new AllowedTags();
    }

    //List group callback
    protected abstract String getListGroup();

    //Safe copy from
    protected final void copyFrom(AbsNode source) throws Exception {
        // Deep copy: attributes are copied, and each data value and child node is recreated with
        // this node as parent, so the copy can change without touching the source.
        if (source != null) {
            attr.putAll(source.attr);
            for (Map.Entry<String, AbsData> cur_data : source.data.entrySet()) {
                AbsData dst_data = AbsData.copyFrom(this, cur_data.getValue());
                data.put(cur_data.getKey(), dst_data);
            }
            for (Map.Entry<String, AbsList> curList : source.list.entrySet()) {
                AbsList<AbsNode> dst_list = null;
                AbsList<AbsNode> src_list = curList.getValue();
                if (src_list != null) {
                    dst_list = new AbsList<AbsNode>();
                    for (AbsNode node : src_list) {
                        // Calling copyFrom on each new child copies whole subtrees.
                        AbsNode new_node = newInstance(this, node.getClass());
                        new_node.copyFrom(node);
                        dst_list.add(new_node);
                    }
                }
                list.put(curList.getKey(), dst_list);
            }
        }
    }

    //Generic attribute getter
    protected final <T> T get_attr(String name, T default_value) {
        T ret;
        // Tokens are expanded before conversion, and the default's type picks the conversion: with
        // default 0, "5" gives 5 and "x" gives 0; with a Boolean default, "on" gives true; an enum
        // default needs the exact constant name. A missing attribute gives the default.
        String attr_value = attr.get(name);
        if (attr_value != null) {
            attr_value = processTokens(attr_value);
            try {
                if (default_value == null || default_value instanceof String) {
                    ret = (T) attr_value;
                } else if (default_value instanceof Integer) {
                    ret = (T) parseInt(attr_value, (Integer) default_value);
                } else if (default_value instanceof Boolean) {
                    ret = (T) parseBool(attr_value, (Boolean) default_value);
                } else if (default_value instanceof Enum<?>) {
                    ret = (T) Enum.valueOf((Class) default_value.getClass(), attr_value);
                } else {
                    ret = default_value;
                }
            } catch (Throwable e) {
                ret = default_value;
            }
        } else {
            ret = default_value;
        }
        return ret;
    }

    //Generic data getter
    protected final <T extends AbsData> T get_data(String name, Class<T> clazz) {
        // A missing data tag yields a new empty instance that is not stored in this node, so
        // toString on it gives an empty string.
        T ret = (T) data.get(name);
        return ret == null ? newInstanceSafe(this, clazz) : ret;
    }

    //Generic list getter
    protected final <T extends AbsNode> AbsList<T> get_list(String name) {
        // Returns a new list holding the same nodes, or an empty list when the group is missing,
        // so callers can change the list but not this node's grouping.
        return new AbsList<T>((AbsList<T>) list.get(name));
    }

    //Recursive-apply-all-node tree
    protected final void recursiveApply() {
        //Process all data tags
        for (AbsData cur : data.values()) {
            // Data first, then every child subtree, then this node itself; the order inside each
            // map follows HashMap iteration.
            if (cur != null) cur.apply();
        }

        //Process all lists
        for (AbsList<AbsNode> curList : list.values()) {
            if (curList != null) {
                for (AbsNode curNode : curList) {
                    if (curNode != null) {
                        curNode.recursiveApply();
                    }
                }
            }
        }

        //Update the node
        apply();
    }

    //Discovers an instance of the required class
    @SuppressWarnings("unchecked")
    protected final Abs searchInstance(String suid, Class<? extends Abs> clazz, boolean recursive) {
        //Return instance
        Abs ret = null;

        //Try to find the instance through the lists
        if (suid != null && clazz != null) {
            //Browse all children lists looking for this element
            for (@SuppressWarnings("rawtypes") AbsList lst : this.list.values()) {
                // Only this node's own lists are searched, and a uid match of the wrong class lets
                // the search go on to the next list.
                if (lst != null) {
                    //Find it in the current list
                    Abs instance = lst.get(suid);
                    if (instance != null && clazz.isAssignableFrom(instance.getClass())) {
                        ret = instance;
                        break;
                    }
                }
            }
        }

        //If not found, perform as usual
        if (ret == null) {
            // With recursive set, Abs.searchInstance moves to the parent, whose override searches
            // its own lists, so the search climbs toward the root; with recursive false, as for
            // rewrite- and destroy-, only this node's children can match.
            ret = super.searchInstance(suid, clazz, recursive);
        }

        //Return the instance
        return ret;
    }


    //Special tag prefixes
    private final static String INHERIT  = "inherit-";
    private final static String REWRITE  = "rewrite-";
    private final static String DESTROY  = "destroy-";
    private final static String RESET    = "reset-";

    //Inherit instance
    private final AbsNode inheritInstance(XmlPullParser xml, Class<? extends Abs> clazz) throws Exception
    {
        //Try to find the suid
        String suid = getFromUID(xml);
        if (suid == null) throw new XmlPullParserException("[inherit] Unable to find 'fromUid' attribute.");

        //Try to find the instance and clone it
        AbsNode instance = (AbsNode) searchInstance(suid, clazz, true);
        if (instance == null) throw new XmlPullParserException("[inherit] Unable to find a parent instance with UID equal to '" + suid + "'.");
        // The clone is a new node of the found node's class, parented here and added to this
        // node's list, while the original stays where it was.
        AbsNode ret = newInstance(this, instance.getClass());
        ret.copyFrom(instance);
        return put_list(ret);
    }
    private final AbsNode rewriteInstance(XmlPullParser xml, Class<? extends Abs> clazz) throws Exception
    {
        //Try to get the child value
        String suid = getFromUID(xml);
        if (suid == null) throw new XmlPullParserException("[rewrite] Unable to find 'fromUid' attribute.");

        //Try to find the instance
        AbsNode instance = (AbsNode) searchInstance(suid, clazz, false);
        if (instance == null) throw new XmlPullParserException("[rewrite] Unable to find an instance with UID equal to '" + suid + "'.");
        return instance;
    }
    private final AbsNode destroyInstance(XmlPullParser xml, Class<? extends Abs> clazz) throws Exception
    {
        //Try to find the suid
        String suid = getFromUID(xml);
        if (suid == null) throw new XmlPullParserException("[destroy] Unable to find 'fromUid' attribute.");

        //Try to find the instance
        AbsNode instance = (AbsNode) searchInstance(suid, clazz, false);
        if (instance == null) throw new XmlPullParserException("[destroy] Unable to find an instance with UID equal to '" + suid + "'.");

        //Remove this instance and return it
        for (AbsList list : this.list.values()) {
            // Removed from the first list that holds it; the node is still returned so parse can
            // consume its element.
            if (list != null && list.remove(instance)) break;
        }
        return instance;
    }

    //Creates an instance of the required Node
    private final Abs createInstance(String tag, Class<? extends Abs> clazz) throws Exception {
        final Abs ret;
        if (AbsData.class.isAssignableFrom(clazz)) {
            @SuppressWarnings("unchecked")
            Class<? extends AbsData> dataClass = (Class<? extends AbsData>) clazz;
            ret = createDataInstance(tag, dataClass);
        } else if (AbsNode.class.isAssignableFrom(clazz)) {
            @SuppressWarnings("unchecked")
            Class<? extends AbsNode> nodeClass = (Class<? extends AbsNode>) clazz;
            ret = createNodeInstance(tag, nodeClass);
        } else {
            ret = null;
        }
        return ret;
    }

    //Creates a new data instance
    private final AbsData createDataInstance(String tag, Class<? extends AbsData> clazz) throws Exception{
        // Reuses the existing data for this tag, so several elements of one data tag, for example
        // one per lang, fill the same map.
        AbsData ret = data.get(tag);
        if (ret == null) {
            ret = newInstance(this, clazz);
            data.put(tag, ret);
        }
        return ret;
    }

    //Create a new node instance
    private final AbsNode createNodeInstance(String tag, Class<? extends AbsNode> clazz) throws Exception {
        final AbsNode ret = newInstance(this, clazz);
        return put_list(ret);
    }

    //Adds a node to the list of its group
    private final AbsNode put_list(AbsNode node) {
        if (node != null) {
            // Nodes with the same list group share one list, created on first use and kept in
            // document order.
            AbsList node_list = list.get(node.getListGroup());
            if (node_list == null) {
                node_list = new AbsList();
                list.put(node.getListGroup(), node_list);
            }
            node_list.add(node);
        }
        return node;
    }

    //Get the XML fromUID
    private static final String getFromUID(XmlPullParser xml) {
        if (xml != null) {
            for (int i=0; i<xml.getAttributeCount(); i++) {
                // The first fromUid attribute is used.
                if (FROM_UID.equals(xml.getAttributeName(i))) {
                    return xml.getAttributeValue(i);
                }
            }
        }
        return null;
    }

    //Checks if a tag is a special-attribute tag
    private static final boolean isSpecialTag(String tag) {
        // reset- is absent because reset tags are never parsed as nodes and so never reach the
        // fromUid check.
        return tag != null && (
               tag.startsWith(INHERIT) ||
               tag.startsWith(REWRITE) ||
               tag.startsWith(DESTROY)
            );
    }

    //Defines the class for allowed
    protected static final class AllowedAttr extends HashSet<String> {
        private static final long serialVersionUID = -401554657120771818L;
    }
    protected static final class AllowedTags extends HashMap<String, Class<? extends Abs>> {
        private static final long serialVersionUID = -9191019620672116664L;

        //Enables all rules
        public final void all(String base, Class<? extends Abs> clazz) {
            // Only the prefixed forms are registered; the plain tag has to be put separately to
            // allow creating new nodes.
            put(INHERIT + base, clazz);
            put(REWRITE + base, clazz);
            put(DESTROY + base, clazz);
        }
    }

}
