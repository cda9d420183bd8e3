/*
 * Feeds an ExpandableListView from two string-array resources loaded once in the constructor:
 * group i is questions[i] and its single child is answers[i]. The group view shows a closed or an
 * open carat to match isExpanded. The child view shows the answer text. Both set the Oswald Light
 * typeface on each bind and look up their TextView each time, without a holder.
 */
package com.selteria.raceqs.app.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.selteria.raceqs.R;
import com.selteria.raceqs.app.utils.MyFont;

/**
 * FAQ questions as groups, each with its answer as the one child. Both come from string arrays
 * of the same length.
 */
public class FAQAdapter extends BaseExpandableListAdapter {
    private LayoutInflater inflater;
    private Typeface oswaldLight;
    private String[] questions;
    private String[] answers;

    public FAQAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        oswaldLight = MyFont.get(context, "fonts/oswald_light.otf");
        questions = context.getResources().getStringArray(R.array.faq_questions);
        answers = context.getResources().getStringArray(R.array.faq_answers);
    }

    @Override
    public int getGroupCount() {
        return questions.length;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every question has exactly one answer, so childPosition is always 0 and child lookups
        // index answers by group.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return questions[groupPosition];
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return answers[groupPosition];
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * This holds because the arrays never change after construction, so a position keeps naming
     * the same entry.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_faq_question, parent, false);
        }
        TextView tv = (TextView) convertView.findViewById(R.id.tvTitle);
        tv.setTypeface(oswaldLight);
        tv.setText(questions[groupPosition]);
        // Sets the drawable on the right only (left, top, right, bottom), on every bind, because a
        // recycled group view may come from a row in the other state.
        tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, isExpanded ? R.drawable.carat_open : R.drawable.carat, 0);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_faq_answer, parent, false);
        }
        TextView tv = (TextView) convertView.findViewById(R.id.tvAnswer);
        tv.setTypeface(oswaldLight);
        tv.setText(answers[groupPosition]);
        return convertView;
    }

    /**
     * Answers are plain text and take no selection or clicks.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
