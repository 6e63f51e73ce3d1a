/* Stand-in for the expandable-recycler-view library (not served here): see expandablecheckrecyclerview/CheckableChildRecyclerViewAdapter.java. */
package com.thoughtbot.expandablecheckrecyclerview.models;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.List;

/** A group whose children can be checked; selectedChildren holds their states. */
public abstract class CheckedExpandableGroup extends ExpandableGroup {
    public final boolean[] selectedChildren;

    public CheckedExpandableGroup(String title, List items) {
        super(title, items);
        selectedChildren = new boolean[items.size()];
    }

    public abstract void onChildClicked(int childIndex, boolean checked);
}
