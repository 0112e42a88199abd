/*
 * Shows shipping addresses as plain rows without swiping, using the view-holder pattern. getView
 * inflates screen_item only when no row is passed in for reuse, caches its text views in a
 * Viewgroupholder stored as the row's tag, and then writes the ShippingBean fields and the
 * default-address marker. removeItem deletes by position and refreshes the list.
 */
package com.talvira.vehiclepurifier.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.talvira.lib.util.CDLogger;
import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.entity.ShippingBean;

import java.util.List;

public class ReplaceScreenListViewAdapter extends BaseAdapter {

    private Context context;
    private List<ShippingBean> list;
    /**
     * Reassigned on each getView call to the holder of the row being bound; it is not kept per
     * row.
     */
    private Viewgroupholder holder;

    public ReplaceScreenListViewAdapter(Context context, List<ShippingBean> list) {
        super();
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        // Unlike the swipe adapters, this returns the ShippingBean itself.
        return list.get(position);
    }

    public void removeItem(int position) {
        this.list.remove(position);
        ReplaceScreenListViewAdapter.this.notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView != null) {
            // A reused row already carries its holder as a tag, so the findViewById lookups are
            // not repeated.
            holder = (Viewgroupholder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(context).inflate(R.layout.screen_item, null);
            holder = new Viewgroupholder();
            holder.shippingName = (TextView) convertView.findViewById(R.id.textshippingName);
            holder.shippingPhone = (TextView) convertView.findViewById(R.id.textshippingPhone);
            holder.shippingCity = (TextView) convertView.findViewById(R.id.textshippingCity);
            holder.shippingAddress = (TextView) convertView.findViewById(R.id.textshippingAddress);
            holder.shippingPostal = (TextView) convertView.findViewById(R.id.textshippingPostal);
            holder.defaulttv = (TextView) convertView.findViewById(R.id.screen_item_default_tv);
            convertView.setTag(holder);
        }
        holder.shippingName.setText(list.get(position).getShippingName());
        holder.shippingPhone.setText(list.get(position).getShippingPhone());
        holder.shippingCity.setText(list.get(position).getShippingCity());
        holder.shippingAddress.setText(list.get(position).getShippingAddress());
        holder.shippingPostal.setText(list.get(position).getShippingPostal());

        CDLogger.e(this, list.get(position).getDef_addr() + "默认a");
        // Only a def_addr of 1 marks the default address; INVISIBLE keeps the label's space, so
        // rows line up whether or not they are the default.
        if (list.get(position).getDef_addr() == 1) {
            holder.defaulttv.setVisibility(View.VISIBLE);
        } else {
            holder.defaulttv.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    /**
     * Removes the row whose position was given at construction, through removeItem.
     */
    class clicklistener implements View.OnClickListener {

        clicklistener(int pos) {
            position = pos;
        }

        private int position;

        @Override
        public void onClick(View v) {

            removeItem(position);

        }

    }

    /**
     * Caches a row's views; each TextView is looked up once in getView, when the row is inflated.
     */
    public class Viewgroupholder {
        TextView shippingName;
        TextView shippingPhone;
        TextView shippingCity;
        TextView shippingAddress;
        TextView shippingPostal;
        Button delete;
        TextView defaulttv;
    }

}
