/* Stand-in for the expandable-recycler-view library (not served here): see expandablecheckrecyclerview/CheckableChildRecyclerViewAdapter.java. */
package com.thoughtbot.expandablecheckrecyclerview.models;

import java.util.Arrays;
import java.util.List;

/** At most one child is checked: checking one unchecks the others. */
public class SingleCheckExpandableGroup extends CheckedExpandableGroup {
    public SingleCheckExpandableGroup(String title, List items) {
        super(title, items);
    }

    @Override
    public void onChildClicked(int childIndex, boolean checked) {
        Arrays.fill(selectedChildren, false);
        selectedChildren[childIndex] = checked;
    }
}
