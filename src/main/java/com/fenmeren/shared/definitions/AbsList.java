package com.fenmeren.shared.definitions;

import java.util.ArrayList;

//Definition for a node list
public final class AbsList<T extends AbsNode> extends ArrayList<T> {
    //Serial
    private static final long serialVersionUID = 2357782630562052659L;

    //Default constructor
    public AbsList() { super(); }
    /**
     * Copies the element references into a new list, so changes to the result do not alter the
     * node's own list.
     */
    public AbsList(AbsList<T> toCopy) { super(toCopy == null ? new AbsList<T>() : toCopy); }

    //Gives the first element that matches a specific UID
    public final T get(String uid) {
        if (uid != null) {
            for (T curNode : this) {
                // Null elements are skipped; when uids repeat, the first match wins.
                if (curNode != null && uid.equals(curNode.uid())) {
                    return curNode;
                }
            }
        }
        return null;
    }

}
