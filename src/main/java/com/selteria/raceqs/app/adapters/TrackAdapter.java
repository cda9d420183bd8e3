/*
 * Backs a list of recorded tracks. Each row shows a title, boat, distance and duration as
 * ready-made strings in the font from fonts/oswald_light.otf, plus a coloured circle chosen from
 * an int status. Rows live in the public items list as DataItem values with no setters, filled by
 * addDataItem in call order. getView reuses recycled row views through a ViewHolder kept in the
 * view tag, then copies the DataItem at the given position into that row's views.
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
import com.selteria.raceqs.app.utils.MyFont;

import java.util.ArrayList;
import java.util.List;

public class TrackAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private Typeface oswaldLight;

    /**
     * Public and mutable, so callers may read or change it directly. Neither addDataItem nor a
     * direct change calls notifyDataSetChanged, so an attached list view is not told of new rows
     * until the caller notifies it.
     */
    public List<DataItem> items;

    public TrackAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        oswaldLight = MyFont.get(context, "fonts/oswald_light.otf");
        items = new ArrayList<DataItem>();
    }

    /**
     * Appends in call order, so the order of calls fixes each row's position, which is also what
     * getItemId returns.
     */
    public void addDataItem(int id, String title, String boat, String distance, String duration, int status) {
        items.add(new DataItem(id, title, boat, distance, duration, status));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Returns the DataItem itself. Callers cast it and use getId for the track id, since getItemId
     * gives only the position.
     */
    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder = null;

        // With no view to recycle, a row is inflated and its five child views are looked up once
        // and cached in a ViewHolder on the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_track, parent, false);
            holder = new ViewHolder();
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
            holder.ivStatus = (ImageView) convertView.findViewById(R.id.ivStatus);
            holder.tvBoat = (TextView) convertView.findViewById(R.id.tvBoat);
            holder.tvDistance = (TextView) convertView.findViewById(R.id.tvDistance);
            holder.tvDuration = (TextView) convertView.findViewById(R.id.tvDuration);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The status ImageView is the only holder view not given the typeface, since it shows no
        // text.
        holder.tvTitle.setTypeface(oswaldLight);
        holder.tvBoat.setTypeface(oswaldLight);
        holder.tvDistance.setTypeface(oswaldLight);
        holder.tvDuration.setTypeface(oswaldLight);

        DataItem item = items.get(position);

        holder.tvTitle.setText(item.getTitle());
        holder.tvBoat.setText(item.getBoat());
        holder.tvDuration.setText(item.getDuration());
        holder.tvDistance.setText(item.getDistance());

        // The status picks the circle drawable: 1 is red, 2 is yellow and 3 is green.
        if(item.getStatus() == 1) {
            holder.ivStatus.setImageResource(R.drawable.circle_red);

        } else
        if(item.getStatus() == 2) {
            holder.ivStatus.setImageResource(R.drawable.circle_yellow);

        } else
        if(item.getStatus() == 3) {
            holder.ivStatus.setImageResource(R.drawable.circle_green);

        }

        return convertView;
     }

    /**
     * Every field is set once in the constructor and read back through getters. The id travels
     * with the row for callers and is not shown by getView.
     */
    public final static class DataItem {
        private int id;
        private String title;
        private String boat;
        private String distance;
        private String duration;
        private int status;

        public DataItem(int id, String title, String boat, String distance, String duration, int status) {
            this.id = id;
            this.title = title;
            this.boat = boat;
            this.distance = distance;
            this.duration = duration;
            this.status = status;
        }

        public int getId() {
            return this.id;
        }

        public String getTitle() {
            return this.title;
        }

        public String getDistance() {
            return this.distance;
        }

        public String getDuration() {
            return this.duration;
        }

        public String getBoat() {
            return this.boat;
        }

        public int getStatus() {
            return this.status;
        }
    }

    private static class ViewHolder {
        TextView tvTitle;
        TextView tvBoat;
        TextView tvDuration;
        TextView tvDistance;
        ImageView ivStatus;
    }
}
