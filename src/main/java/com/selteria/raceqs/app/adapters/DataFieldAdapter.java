/*
 * Binds dashboard data-field rows to list_item_data_field views, each with a title and a selection
 * mark. Titles are resolved from string resources once, when they are added. The mark is worked
 * out again on every bind from App.state, so after that setting changes the caller must notify the
 * list for the mark to move.
 */
package com.selteria.raceqs.app.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selteria.raceqs.R;
import com.selteria.raceqs.app.App;
import com.selteria.raceqs.app.utils.MyFont;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the dashboard data fields. The row whose id is state.dashboardSelectedId, the cell's
 * current item, is marked.
 */
public class DataFieldAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private Typeface oswaldLight;

    /**
     * Callers may edit it directly; the list sees the change only after notifyDataSetChanged.
     */
    public List<DataItem> items;

    public DataFieldAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        oswaldLight = MyFont.get(context, "fonts/oswald_light.otf");
        items = new ArrayList<DataItem>();
    }

    /**
     * titleId is a string resource id, resolved here.
     */
    public void addDataItem(int id, int titleId) {
        // The text is fixed here; a later change of locale does not update rows already added.
        items.add(new DataItem(id, context.getString(titleId)));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids; the field's own id is in DataItem.getId.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_data_field, parent, false);
            holder = new ViewHolder();
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
            holder.ivSelected = (ImageView) convertView.findViewById(R.id.ivSelected);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.tvTitle.setTypeface(oswaldLight);

        DataItem item = items.get(position);

        holder.tvTitle.setText(item.getTitle());
        // INVISIBLE rather than GONE keeps the mark's space, so titles line up whether marked or
        // not; with the setting at 3, only the row added with id 3 shows the mark.
        holder.ivSelected.setVisibility(item.getId() == App.state.dashboardSelectedId().get() ? View.VISIBLE : View.INVISIBLE);

        return convertView;
    }

    public final static class DataItem {
        private int id;
        private String title;

        public DataItem(int id, String title) {
            this.id = id;
            this.title = title;
        }

        public int getId() {
            return this.id;
        }

        public String getTitle() {
            return this.title;
        }
    }

    private static class ViewHolder {
        TextView tvTitle;
        ImageView ivSelected;
    }
}
