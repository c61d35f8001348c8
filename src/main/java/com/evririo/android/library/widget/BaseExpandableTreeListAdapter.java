package com.evririo.android.library.widget;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Top-level items are the groups, and each group's getChildren() are its children. Only these two
 * levels are shown, even though children share the item type.
 */
public abstract class BaseExpandableTreeListAdapter<T extends BaseExpandableTreeListAdapter.TreeInterface<T>> extends android.widget.BaseExpandableListAdapter {

    protected List<T> items;

    private final Context context;
    protected LayoutInflater inflater;

    public BaseExpandableTreeListAdapter(Activity activity, List<T> items) {

        // A null list or activity is rejected at construction.
        if (activity == null || items == null)
            throw new IllegalStateException("don't pass null values to BaseAdapter");

        this.items = items;
        inflater = activity.getLayoutInflater();
        context = activity.getApplicationContext();
    }

    @Override
    public int getGroupCount() {
        int result = 0;
        if (items != null)
            result = items.size();
        return result;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int result = 0;
        T item = getGroup(groupPosition);
        if (item != null) {
            List<T> children = item.getChildren();
            if (children != null)
                result = children.size();
        }
        return result;
    }

    @Override
    public T getGroup(int groupPosition) {
        // A position out of range returns null instead of throwing.
        return items != null && groupPosition >= 0
                && groupPosition < items.size() ? items.get(groupPosition) : null;
    }

    @Override
    public T getChild(int groupPosition, int childPosition) {
        T child = null;
        T group = getGroup(groupPosition);
        if (group != null) {
            List<T> children = group.getChildren();
            if (children != null) {
                // childPosition must lie within the group's children, or this call throws.
                child = children.get(childPosition);
            }
        }
        return child;
    }

    @Override
    public long getGroupId(int groupPosition) {
        T item = getGroup(groupPosition);
        if (item != null)
            return item.getId();
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        long result = 0;
        T group = getGroup(groupPosition);
        if (group != null) {
            List<T> children = group.getChildren();
            // Same precondition as getChild. A null child yields id 0.
            if (children != null && children.get(childPosition) != null)
                result = children.get(childPosition).getId();
        }
        return result;
    }

    @Override
    public boolean hasStableIds() {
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

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows can never be selected.
        return false;
    }

    public List<T> getItems() {
        return items;
    }

    /**
     * Index in the flattened order of groups and their direct children. For groups A(a1, a2) and
     * B, B has index 3.
     */
    public int getIndexOf(T item) {
        return getFlatList(items).indexOf(item);
    }

    /**
     * Each group is followed straight away by its direct children. Grandchildren are not included.
     */
    public List<T> getFlatList(List<T> list) {
        List<T> flatList = new ArrayList<T>();

        for (T item : list) {
            flatList.add(item);
            if (item.getChildren() != null)
                flatList.addAll(item.getChildren());
        }

        return flatList;
    }

    /**
     * Contract for a tree node. getChildren may return null for a leaf.
     */
    public static interface TreeInterface<T> {

        long getId();

        List<T> getChildren();

    }

}
