/* Stand-in for the expandable-recycler-view library (not served here): see expandablecheckrecyclerview/CheckableChildRecyclerViewAdapter.java. */
package com.thoughtbot.expandablerecyclerview.listeners;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

public interface GroupExpandCollapseListener {
    void onGroupExpanded(ExpandableGroup group);

    void onGroupCollapsed(ExpandableGroup group);
}
