/*
 * Callers fill the public items list, through addDataItem or directly, and then notify the list.
 * getView reuses recycled rows through a ViewHolder kept in each view's tag. On every bind it sets
 * the title, the cached Oswald Light typeface and the edit button's visibility and listener. A
 * click starts BoatActivity_ with the row's id in the "editBoatId" extra.
 */
package com.selteria.raceqs.app.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.selteria.raceqs.R;
import com.selteria.raceqs.app.activities.BoatActivity_;
import com.selteria.raceqs.app.utils.MyFont;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for boat rows: the name and an edit button, which opens the boat's editor. The row with
 * id -1 adds a boat and has no edit button.
 */
public class BoatAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private Typeface oswaldLight;

    /**
     * Public and mutable: whoever changes it must call notifyDataSetChanged afterwards, because
     * getCount and getView read it directly.
     */
    public List<DataItem> items;

    public BoatAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        oswaldLight = MyFont.get(context, "fonts/oswald_light.otf");
        items = new ArrayList<DataItem>();
    }

    /**
     * Does not call notifyDataSetChanged.
     */
    public void addDataItem(int id, String title) {
        items.add(new DataItem(id, title));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Ids are positions, so they do not follow a boat when rows are inserted or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder = null;

        // A row is inflated only when the list has none to recycle; the holder saves the
        // findViewById lookups on later binds.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_boat, parent, false);
            holder = new ViewHolder();
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
            holder.btnEdit = (Button) convertView.findViewById(R.id.btnEdit);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.tvTitle.setTypeface(oswaldLight);

        final DataItem item = items.get(position);

        holder.tvTitle.setText(item.getTitle());
        // Visibility is set both ways because a recycled row may have shown the -1 row before, or
        // the reverse.
        holder.btnEdit.setVisibility(item.getId() == -1 ? View.GONE : View.VISIBLE);
        // A fresh listener on every bind, since a recycled button would otherwise still open the
        // boat of the row it showed before.
        holder.btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, BoatActivity_.class);
                intent.putExtra("editBoatId", item.getId());
                context.startActivity(intent);
            }
        });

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
        Button btnEdit;
    }
}
