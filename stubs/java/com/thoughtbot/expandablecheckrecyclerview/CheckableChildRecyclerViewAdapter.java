/*
 * Stand-in for the expandable-recycler-view library (com.thoughtbot.expandablerecyclerview and
 * expandablecheckrecyclerview), which no registry here serves: only the members that the app
 * calls. Groups show as rows; a tap on a group row, or toggleGroup, expands or collapses it; child
 * rows of an expanded group follow it and are checkable, and a tap on one checks it and reaches
 * the child click listener.
 */
package com.thoughtbot.expandablecheckrecyclerview;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.thoughtbot.expandablecheckrecyclerview.listeners.OnCheckChildClickListener;
import com.thoughtbot.expandablecheckrecyclerview.models.CheckedExpandableGroup;
import com.thoughtbot.expandablecheckrecyclerview.viewholders.CheckableChildViewHolder;
import com.thoughtbot.expandablerecyclerview.listeners.GroupExpandCollapseListener;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Flat positions are worked out on every call by walking the groups: each group counts one row,
 * plus its children when it is in the expanded set. With groups of 2 and 3 children and only the
 * first expanded, the second group's row is flat position 3. Clicks are wired in
 * onCreateViewHolder. A child click flips that child through onChildClicked, rebinds the group's
 * child rows from its first child (position minus child index), and then calls the listener.
 */
public abstract class CheckableChildRecyclerViewAdapter<GVH extends GroupViewHolder, CCVH extends CheckableChildViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int GROUP = 1, CHILD = 2;
    private final List<? extends CheckedExpandableGroup> groups;
    private final Set<ExpandableGroup> expanded = new HashSet<>();
    private GroupExpandCollapseListener expandCollapseListener;
    private OnCheckChildClickListener childClickListener;

    public CheckableChildRecyclerViewAdapter(List<? extends CheckedExpandableGroup> groups) {
        this.groups = groups;
    }

    public abstract GVH onCreateGroupViewHolder(ViewGroup parent, int viewType);

    public abstract CCVH onCreateCheckChildViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindGroupViewHolder(GVH holder, int flatPosition, ExpandableGroup group);

    public abstract void onBindCheckChildViewHolder(CCVH holder, int flatPosition, CheckedExpandableGroup group, int childIndex);

    public void setOnGroupExpandCollapseListener(GroupExpandCollapseListener listener) {
        expandCollapseListener = listener;
    }

    public void setChildClickListener(OnCheckChildClickListener listener) {
        childClickListener = listener;
    }

    /** Expands the group if it is collapsed, else collapses it. */
    public void toggleGroup(ExpandableGroup group) {
        int flat = 0;
        for (CheckedExpandableGroup g : groups) {
            if (g == group) break;
            flat += rows(g);
        }
        int children = group.getItems().size();
        if (expanded.remove(group)) {
            notifyItemRangeRemoved(flat + 1, children);
            if (expandCollapseListener != null) expandCollapseListener.onGroupCollapsed(group);
        } else {
            expanded.add(group);
            notifyItemRangeInserted(flat + 1, children);
            if (expandCollapseListener != null) expandCollapseListener.onGroupExpanded(group);
        }
        notifyItemChanged(flat);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (CheckedExpandableGroup g : groups) count += rows(g);
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return locate(position)[1] < 0 ? GROUP : CHILD;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == GROUP) {
            GVH holder = onCreateGroupViewHolder(parent, viewType);
            holder.itemView.setOnClickListener(v -> toggleGroup(groups.get(locate(holder.getAdapterPosition())[0])));
            return holder;
        }
        CCVH holder = onCreateCheckChildViewHolder(parent, viewType);
        holder.itemView.setOnClickListener(v -> {
            int[] at = locate(holder.getAdapterPosition());
            CheckedExpandableGroup group = groups.get(at[0]);
            boolean checked = !group.selectedChildren[at[1]];
            group.onChildClicked(at[1], checked);
            notifyItemRangeChanged(holder.getAdapterPosition() - at[1], group.getItems().size());
            if (childClickListener != null) childClickListener.onCheckChildCLick(v, checked, group, at[1]);
        });
        return holder;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int[] at = locate(position);
        CheckedExpandableGroup group = groups.get(at[0]);
        if (at[1] < 0) {
            GVH groupHolder = (GVH) holder;
            onBindGroupViewHolder(groupHolder, position, group);
            if (expanded.contains(group)) groupHolder.expand();
            else groupHolder.collapse();
        } else {
            CCVH childHolder = (CCVH) holder;
            childHolder.getCheckable().setChecked(group.selectedChildren[at[1]]);
            onBindCheckChildViewHolder(childHolder, position, group, at[1]);
        }
    }

    private int rows(ExpandableGroup group) {
        return 1 + (expanded.contains(group) ? group.getItems().size() : 0);
    }

    /** The group index and the child index (-1 for the group row) of a flat position. */
    private int[] locate(int position) {
        for (int i = 0; i < groups.size(); i++) {
            int rows = rows(groups.get(i));
            if (position < rows) return new int[]{i, position - 1};
            position -= rows;
        }
        throw new IndexOutOfBoundsException();
    }
}
