/*
 * Backs a list of settings rows, each a title taken from a string resource and a free-text value,
 * shown in two TextViews in the font from fonts/oswald_light.otf. Rows are kept in insertion order
 * in an in-memory list. addButton appends a row and setValue rewrites the value of the row with a
 * given id, and both call notifyDataSetChanged so an attached list view redraws. getView reuses
 * row views through a ViewHolder kept in the view tag, and getItem hands out the row's id rather
 * than the row itself.
 */
package com.selteria.raceqs.app.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selteria.raceqs.R;
import com.selteria.raceqs.app.utils.MyFont;

import java.util.ArrayList;
import java.util.List;

public class SettingButtonsAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private Typeface oswaldLight;

    private List<SettingButton> mButtons;

    public SettingButtonsAdapter(final Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);

        oswaldLight = MyFont.get(context, "fonts/oswald_light.otf");

        mButtons = new ArrayList<SettingButton>();
    }

    /**
     * The title is resolved once here with getString and kept as a String. Ids are not checked for
     * uniqueness.
     */
    public void addButton(int buttonId, int titleId, String value) {
        SettingButton button = new SettingButton();
        button.id = buttonId;
        button.title = mContext.getString(titleId);
        button.value = value;
        mButtons.add(button);

        notifyDataSetChanged();
    }

    /**
     * Scans in insertion order and updates only the first row whose id matches. An id that matches
     * no row changes nothing and triggers no redraw.
     */
    public void setValue(final int buttonId, final String value) {
        for(SettingButton button : mButtons) {
            if(buttonId == button.id) {
                button.value = value;
                notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public int getCount() {
        return mButtons.size();
    }

    /**
     * Returns the row's boxed id, not the SettingButton. For example, with buttons added with ids
     * 5 and then 9, position 1 gives 9.
     */
    @Override
    public Integer getItem(int position) {
        return mButtons.get(position).id;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder = null;

        // A null convertView means there is no row to reuse, so one is inflated and its two
        // TextViews are cached in a ViewHolder on the tag; reused rows then skip findViewById.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_setting, parent, false);
            holder = new ViewHolder();
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
            holder.tvValue = (TextView) convertView.findViewById(R.id.tvValue);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.tvTitle.setTypeface(oswaldLight);
        holder.tvValue.setTypeface(oswaldLight);

        SettingButton button = mButtons.get(position);

        holder.tvTitle.setText(button.title);
        holder.tvValue.setText(button.value);

        return convertView;
     }

    private final static class SettingButton {
        int id;
        String title;
        String value;
    }

    private static class ViewHolder {
        TextView tvTitle;
        TextView tvValue;
    }
}
