/*
 * Shows shipping addresses in swipeable rows, and a row can be deleted once swiped open. getView
 * inflates shipping_item or reuses a row, keeps an AdressViewgroupholder as its tag, passes the
 * row and position to mItemManger, and then calls fillValues. fillValues reports open and close
 * through CloseSwipe, writes the address fields and the default marker, and wires the delete
 * button. That button reports the address id to deleteListener before dropping the item from the
 * list and refreshing.
 */
package com.talvira.vehiclepurifier.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.activity.ShippingAddressActivity;
import com.talvira.vehiclepurifier.entity.ShippingBean;
import com.talvira.vehiclepurifier.entity.SwipeAdapterInterface;
import com.talvira.vehiclepurifier.entity.SwipeItemMangerInterface;
import com.talvira.vehiclepurifier.fragment.SwipeLayout;
import com.talvira.vehiclepurifier.impl.SwipeItemMangerImpl;
import com.talvira.vehiclepurifier.view.AdressViewgroupholder;

import java.util.List;

public class ShippingListViewAdapter extends BaseAdapter implements
        SwipeItemMangerInterface, SwipeAdapterInterface {

    /**
     * Public and held by reference, so the activity and the adapter share one list and removals
     * here show in both.
     */
    public List<ShippingBean> list = null;
    public Context context;

    /**
     * Built with this adapter as its argument when the adapter itself is created.
     */
    protected SwipeItemMangerImpl mItemManger = new SwipeItemMangerImpl(this);

    public ShippingListViewAdapter(ShippingAddressActivity shippingAddressActivity,
                                   List<ShippingBean> list) {
        this.list = list;
        this.context = shippingAddressActivity;
    }

    public void fillValues(final int position, View convertView,
                           final AdressViewgroupholder viewgroupholder) {

        // Of the listener's callbacks only onOpen and onClose act: the opened layout, or null on
        // close, goes to closeSwipe when one is set.
        viewgroupholder.swipeLayout
                .addSwipeListener(new SwipeLayout.SwipeListener() {

                    @Override
                    public void onClose(SwipeLayout arg0) {
                        if (closeSwipe != null) {

                            closeSwipe.closeswipe(null);
                        }

                    }

                    @Override
                    public void onHandRelease(SwipeLayout arg0, float arg1,
                                              float arg2) {

                    }


                    @Override
                    public void onOpen(SwipeLayout layout) {
                        if (closeSwipe != null) {

                            closeSwipe.closeswipe(layout);
                        }

                    }

                    @Override
                    public void onStartClose(SwipeLayout arg0) {

                    }


                    @Override
                    public void onStartOpen(SwipeLayout arg0) {

                    }

                    @Override
                    public void onUpdate(SwipeLayout arg0, int arg1, int arg2) {

                    }
                });

        viewgroupholder.shippingName.setText(list.get(position).getShippingName());
        viewgroupholder.shippingAddress.setText(list.get(position)
                .getShippingAddress());
        viewgroupholder.shippingCity
                .setText(list.get(position).getShippingCity());
        viewgroupholder.shippingPhone.setText(list.get(position)
                .getShippingPhone());
        viewgroupholder.shippingPostal.setText(list.get(position)
                .getShippingPostal());
        // A def_addr of 1 shows the default flag; for other values GONE removes its space from the
        // row.
        if (list.get(position).getDef_addr() == 1) {
            viewgroupholder.shipping_morenflag.setVisibility(View.VISIBLE);
        } else {
            viewgroupholder.shipping_morenflag.setVisibility(View.GONE);
        }

        // The tag holds the bound position, while the click handler uses the captured position.
        viewgroupholder.delete.setTag(position);
        viewgroupholder.delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The address id is read before the removal, because afterwards this position
                // would refer to the next item. dellistener must already be set. The list is told
                // of the removal at once, so it never shows more rows than remain.
                dellistener.delete(list.get(position).getAddId() + "");
                list.remove(position);
                notifyDataSetChanged();

            }
        });

    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.shipping_swipe;

    }

    public interface CloseSwipe {
        void closeswipe(SwipeLayout layout);
    }

    /**
     * Set through setSwipeCloses; it stays null until then, and the swipe callbacks check for
     * that.
     */
    private CloseSwipe closeSwipe;

    public void setSwipeCloses(CloseSwipe closeSwipe) {
        this.closeSwipe = closeSwipe;
    }

    @Override
    public void openItem(int position) {

    }

    @Override
    public void closeItem(int position) {

    }

    @Override
    public void closeAllExcept(SwipeLayout layout) {

    }

    @Override
    public List<Integer> getOpenItems() {
        return null;
    }

    @Override
    public List<SwipeLayout> getOpenLayouts() {
        return null;
    }

    @Override
    public void removeShownLayouts(SwipeLayout layout) {

    }

    @Override
    public boolean isOpen(int position) {
        return false;
    }

    @Override
    public SwipeItemMangerImpl.Mode getMode() {
        return null;
    }

    @Override
    public void setMode(SwipeItemMangerImpl.Mode mode) {

    }

    @Override
    public int getCount() {
        // Counts the shared list, so the count drops right after a delete click.
        return list.size();
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        AdressViewgroupholder holder;

        // mItemManger.initialize gets the row and its current position on both paths, for new and
        // reused rows alike.
        if (convertView != null) {

            holder = (AdressViewgroupholder) convertView.getTag();
            mItemManger.initialize(convertView, position);
        } else {

            convertView = LayoutInflater.from(context).inflate(
                    R.layout.shipping_item, null);
            holder = new AdressViewgroupholder(convertView);

            mItemManger.initialize(convertView, position);

            // The holder is stored as the tag only for newly inflated rows; reused ones already
            // carry it.
            convertView.setTag(holder);
        }
        // fillValues runs for every row on every call, so the fields and the delete handler match
        // the position being bound.
        fillValues(position, convertView, holder);

        return convertView;

    }


    public void setdeleteListener(deleteListener dellistener) {
        this.dellistener = dellistener;
    }

    /**
     * Must be set before any delete click, because the click handler calls it without a null
     * check.
     */
    deleteListener dellistener;

    /**
     * Receives the deleted address's id turned into text by string concatenation, so an id of 42
     * arrives as 42 in text form.
     */
    public interface deleteListener {
        void delete(String addressId);

    }

}
