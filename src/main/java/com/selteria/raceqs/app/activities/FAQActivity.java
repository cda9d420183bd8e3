/*
 * Shows the FAQ entries from FAQAdapter in an expandable list. Each group's title carries a caret
 * icon that is swapped between closed and open as the group is toggled.
 */
package com.selteria.raceqs.app.activities;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.selteria.raceqs.R;
import com.selteria.raceqs.app.__.Ga;
import com.selteria.raceqs.app.adapters.FAQAdapter;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_faq)
public class FAQActivity extends SherlockActivity {

    @ViewById
    ExpandableListView listViewFAQ;

    @Override
    protected void onResume() {
        super.onResume();
        Ga.screen("Settings: FAQ");
    }

    @AfterViews
    void initializeUI() {
        // Unlike the other settings screens, the up arrow is enabled here after the views are
        // bound rather than in onCreate. It is handled in onOptionsItemSelected.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        FAQAdapter adapter = new FAQAdapter(this);
        listViewFAQ.setAdapter(adapter);
        listViewFAQ.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
                // The click is seen before the list toggles the group, so isGroupExpanded still
                // reports the old state. An expanded group that is about to collapse gets the
                // closed caret, and a collapsed group gets the open one. The group view must
                // contain a tvTitle.
                TextView tv = (TextView) view.findViewById(R.id.tvTitle);
                if (expandableListView.isGroupExpanded(groupPosition)) {
                    tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.carat, 0);
                } else {
                    tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.carat_open, 0);
                }
                // Returning false lets the list perform its normal expand or collapse. Returning
                // true would block the toggle and leave the icon out of step with the group.
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
