package com.evririo.android.library.widget;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups and children are kept in two flat lists. isChildOfGroup decides which children belong to
 * a group, and they keep the order of the children list.
 */
public abstract class BaseExpandableListAdapter<Group, Child> extends android.widget.BaseExpandableListAdapter {

    protected List<Group> groups;
    protected List<Child> children;

    private final Context context;
    protected LayoutInflater inflater;

    public BaseExpandableListAdapter(Activity activity, List<Group> groups, List<Child> children) {

        // A null list or activity is rejected at construction.
        if (activity == null || groups == null || children == null)
            throw new IllegalStateException("don't pass null values to BaseAdapter");

        this.groups = groups;
        this.children = children;
        inflater = activity.getLayoutInflater();
        context = activity.getApplicationContext();
    }

    @Override
    public int getGroupCount() {
        int result = 0;
        if (groups != null)
            result = groups.size();
        return result;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every call scans the whole children list, so the cost grows with that list for each
        // group.
        int result = 0;
        Group group = getGroup(groupPosition);
        if (group != null && children != null)
            for (int i = 0; i < children.size(); i++) {
                Child child = children.get(i);
                if (isChildOfGroup(group, child))
                    result++;
            }
        return result;
    }

    @Override
    public Group getGroup(int groupPosition) {
        // A position out of range returns null instead of throwing.
        return groups != null && groupPosition >= 0
                && groups.size() > groupPosition ? groups.get(groupPosition) : null;
    }

    @Override
    public Child getChild(int groupPosition, int childPosition) {
        Group group = getGroup(groupPosition);
        // childPosition counts only the group's matching children. With children [a1, b1, a2] and
        // group a, position 1 is a2.
        if (group != null && children != null && childPosition >= 0) {
            List<Child> groupChildren = new ArrayList<Child>();
            for (int i = 0; i < children.size(); i++) {
                Child child = children.get(i);
                if (isChildOfGroup(group, child))
                    groupChildren.add(child);
            }
            if (groupChildren.size() > childPosition)
                return groupChildren.get(childPosition);
        }
        // Returns null for a missing group, a negative position, or a position past the group's
        // children.
        return null;
    }

    public abstract boolean isChildOfGroup(Group group, Child child);

    @Override
    public boolean hasStableIds() {
        // Ids are not stable, so the list view does not rely on them across data changes.
        return false;
    }

    @Override
    public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return getGroupItemView(groupPosition, isExpanded, convertView, parent, inflater, context);
    }


    /**
     * Returns view for specified position. If <code>convertView</code> is null,
     * it should be inflated using passed <code>inflater</code>.
     * So instead of <code>inflater.inflate(R.layout.my_layout, null)</code>
     * you should override this method and implement logic as:
     * <code>
     * if (convertView == null)
     * convertView = inflater.inflate(R.layout.my_layout, null);
     * </code>
     *
     * @param groupPosition current position.
     * @param isExpanded    cell isExpanded status
     * @param convertView   may be null.
     * @param parent        parent view.
     * @param inflater      for inflate layout (convertView).
     * @param context       for use in some cases.
     * @return ListView's cell for specified position.
     */
    public abstract View getGroupItemView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent, LayoutInflater inflater, Context context);

    @Override
    public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return getChildItemView(groupPosition, childPosition, isLastChild, convertView, parent, inflater, context);
    }

    /**
     * Returns view for specified position. If <code>convertView</code> is null,
     * it should be inflated using passed <code>inflater</code>.
     * So instead of <code>inflater.inflate(R.layout.my_layout, null)</code>
     * you should override this method and implement logic as:
     * <code>
     * if (convertView == null)
     * convertView = inflater.inflate(R.layout.my_layout, null);
     * </code>
     *
     * @param groupPosition current position.
     * @param childPosition current position.
     * @param convertView   may be null.
     * @param parent        parent view.
     * @param inflater      for inflate layout (convertView).
     * @param context       for use in some cases.
     * @return ListView's cell for specified position.
     */
    public abstract View getChildItemView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent, LayoutInflater inflater, Context context);

}
