/* Stand-in for the expandable-recycler-view library (not served here): see expandablecheckrecyclerview/CheckableChildRecyclerViewAdapter.java. */
package com.thoughtbot.expandablecheckrecyclerview.listeners;

import android.view.View;

import com.thoughtbot.expandablecheckrecyclerview.models.CheckedExpandableGroup;

public interface OnCheckChildClickListener {
    void onCheckChildCLick(View v, boolean checked, CheckedExpandableGroup group, int childIndex);
}
