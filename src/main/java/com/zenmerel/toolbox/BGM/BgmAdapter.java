/*
 * Feeds an ExpandableListView with two levels of rows: each Group in the list becomes a header
 * row, and the Child list stored in the map under that group's index becomes its detail rows. The
 * group position is the only link between the two, so the list order and the map keys must line
 * up. Each row view is inflated once and then reused, with a holder kept in the view's tag that
 * caches its TextViews, and every bind call rewrites all of the row's text from the data item.
 */
package com.zenmerel.toolbox.BGM;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.zenmerel.toolbox.R;
import com.zenmerel.toolbox.Utils.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BgmAdapter extends BaseExpandableListAdapter {

    private Context context;

    private List<Group> groupList;

    /**
     * Keys are group positions. A key with no entry means that group has no children. The
     * constructor replaces this initial empty map.
     */
    private Map<Integer, List<Child>> childMap = new HashMap<>();

    /**
     * Keeps the caller's list and map themselves. Each key in childMap should be a valid index
     * into groupList.
     */
    BgmAdapter(List<Group> groupList, Map<Integer, List<Child>> childMap,Context context) {
        this.groupList = groupList;
        this.childMap = childMap;
        this.context = context;
    }

    @Override
    public int getGroupCount() {

        return groupList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A missing key counts as zero children. For example, with entries only for keys 0 and 1,
        // group 2 reports 0 and expands to nothing.
        List<Child> children = childMap.get(groupPosition);
        return children == null ? 0 : children.size();
    }

    @Override
    public Object getGroup(int groupPosition) {

        return groupList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {

        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {

        // Ids are just positions, which matches hasStableIds returning false below.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {

        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        GroupViewHolder groupViewHolder = new GroupViewHolder();

        // Inflation and view lookups happen only when there is no recycled view. A recycled group
        // row already carries its GroupViewHolder in the tag, so binding skips findViewById.
        if(convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.bgm_group_item_layout,null);

            groupViewHolder.data = convertView.findViewById(R.id.group_data);
            groupViewHolder.type = convertView.findViewById(R.id.group_type);
            groupViewHolder.bgLevel = convertView.findViewById(R.id.group_bgLevel);
            groupViewHolder.uint = convertView.findViewById(R.id.uint);

            convertView.setTag(groupViewHolder);
        }else {
            groupViewHolder = (GroupViewHolder) convertView.getTag();
        }

        Group groupItem = groupList.get(groupPosition);

        groupViewHolder.data.setText(groupItem.getData());
        groupViewHolder.type.setText(groupItem.getType());
        // bgLevel is a float, so it is turned into text first. For example, 6.5f is shown as
        // "6.5".
        groupViewHolder.bgLevel.setText(String.valueOf(groupItem.getBgLevel()));
        groupViewHolder.uint.setText(groupItem.getUint());

        LogUtils.d("Group---------------");
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        // The holder is set up the same way as for group rows, before the data lookup below.
        ChildViewHolder childViewHolder = new ChildViewHolder();

        if(convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.bgm_child_item_layout, null);
            childViewHolder.location = convertView.findViewById(R.id.child_location);
            childViewHolder.carboType = convertView.findViewById(R.id.child_carboType);
            childViewHolder.carboVal = convertView.findViewById(R.id.child_carboVal);
            childViewHolder.mealType = convertView.findViewById(R.id.child_mealType);
            childViewHolder.tester = convertView.findViewById(R.id.child_tester);
            childViewHolder.health = convertView.findViewById(R.id.child_health);
            childViewHolder.exerciseDuration = convertView.findViewById(R.id.child_exerciseDuration);
            childViewHolder.exerciseIntensity = convertView.findViewById(R.id.child_exerciseIntensity);
            childViewHolder.medicationVal = convertView.findViewById(R.id.child_medicationVal);
            childViewHolder.medicationId = convertView.findViewById(R.id.child_medicationId);
            childViewHolder.HbA1cVal = convertView.findViewById(R.id.child_HbA1cVal);

            convertView.setTag(childViewHolder);
        }else {
            childViewHolder = (ChildViewHolder) convertView.getTag();
        }

        // If the group has no list, or the entry at childPosition is null, the method returns null
        // instead of a row.
        List<Child> children = childMap.get(groupPosition);
        if(children == null) {
            return null;
        }

        Child childItem = children.get(childPosition);

        if(childItem == null) {
            return null;
        }

        LogUtils.d("groupPosition:"+groupPosition+" childPosition:"+childPosition);
        // Each value gets a leading space, and the numeric fields get a unit suffix. For example,
        // carboVal 30.0f shows " 30.0g", exerciseDuration 45 shows " 45s", and HbA1cVal 6.5f shows
        // " 6.5%".
        childViewHolder.location.setText(" "+childItem.getLocation());
        childViewHolder.carboType.setText(" "+childItem.getCarboType());
        childViewHolder.carboVal.setText(" "+String.valueOf(childItem.getCarboVal())+"g");
        childViewHolder.mealType.setText(" "+childItem.getMealType());
        childViewHolder.tester.setText(" "+childItem.getTester());
        childViewHolder.health.setText(" "+childItem.getHealth());
        childViewHolder.exerciseDuration.setText(" "+String.valueOf(childItem.getExerciseDuration())+"s");
        childViewHolder.exerciseIntensity.setText(" "+String.valueOf(childItem.getExerciseIntensity())+"%");
        childViewHolder.medicationVal.setText(" "+childItem.getMedicationVal());
        childViewHolder.medicationId.setText(" "+childItem.getMedicationId());
        childViewHolder.HbA1cVal.setText(" "+String.valueOf(childItem.getHbA1cVal())+"%");

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows are display-only and are not selectable.
        return false;
    }


    /**
     * Caches the four TextViews of a group row. It is stored as the row's tag so a recycled view
     * can be rebound without lookups.
     */
    class GroupViewHolder{
        TextView data;
        TextView bgLevel;
        TextView type;
        TextView uint;
    }

    /**
     * Caches the eleven TextViews of a child row, one for each Child value that getChildView
     * writes.
     */
    class ChildViewHolder {

        TextView location;
        TextView carboType;
        TextView carboVal;
        TextView mealType;
        TextView tester;
        TextView health;
        TextView exerciseDuration;
        TextView exerciseIntensity;
        TextView medicationVal;
        TextView medicationId;
        TextView HbA1cVal;

    }

}
