/* Stand-in for the expandable-recycler-view library (not served here): see expandablecheckrecyclerview/CheckableChildRecyclerViewAdapter.java. */
package com.thoughtbot.expandablecheckrecyclerview.viewholders;

import android.view.View;
import android.widget.Checkable;

import androidx.recyclerview.widget.RecyclerView;

/** A child row whose getCheckable() shows its checked state. */
public abstract class CheckableChildViewHolder extends RecyclerView.ViewHolder {
    public CheckableChildViewHolder(View itemView) {
        super(itemView);
    }

    public abstract Checkable getCheckable();
}
