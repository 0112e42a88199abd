/*
 * Shows ListBean items in swipeable rows whose actions stay local to the adapter. Each bind fills
 * the owner, connection state and version text, then attaches a swipe listener and the click
 * handlers. Open and close are reported through CloseSwipe, a double click closes the row, and the
 * delete button removes the item from the list and refreshes. Connect and sync only show a toast
 * numbered from 1, and sync also animates the tapped view.
 */
package com.talvira.vehiclepurifier.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.talvira.vehiclepurifier.R;
import com.talvira.vehiclepurifier.entity.AnimationUtil;
import com.talvira.vehiclepurifier.entity.ListBean;
import com.talvira.vehiclepurifier.entity.SimpleSwipeListener;
import com.talvira.vehiclepurifier.fragment.SwipeLayout;
import com.talvira.vehiclepurifier.view.Viewgroupholder;

import java.util.ArrayList;
import java.util.List;

public class ListViewAdapter extends BaseSwipeAdapter {
    /**
     * The empty starting list is replaced by the constructor's argument, which is kept by
     * reference.
     */
    private List<ListBean> list = new ArrayList<>();
    private Context mContext;
    private CloseSwipe closeSwipe;

    public interface CloseSwipe {
        void closeswipe(SwipeLayout layout);
    }

    public ListViewAdapter(Context context, List<ListBean> list) {
        this.mContext = context;
        this.list = list;

    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;

    }

    public void setSwipeClose(CloseSwipe closeSwipe) {
        this.closeSwipe = closeSwipe;
    }

    @Override
    public View generateView(int position, ViewGroup parent) {
        Log.e("当前position", position + "");
        return LayoutInflater.from(mContext).inflate(
                R.layout.listview_item, parent, false);
    }

    @Override
    public void fillValues(final int position, View convertView,
                           final Viewgroupholder viewgroupholder) {
        filldata(viewgroupholder, position);
        // The listener passes the opened layout, or null on close, to closeSwipe when one is set.
        viewgroupholder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {

            @Override
            public void onOpen(SwipeLayout layout) {
                if (closeSwipe != null) {
                    closeSwipe.closeswipe(layout);
                }

            }

            @Override
            public void onClose(SwipeLayout layout) {
                if (closeSwipe != null) {


                    closeSwipe.closeswipe(null);
                }
            }

        });

        viewgroupholder.swipeLayout
                .setOnDoubleClickListener(new SwipeLayout.DoubleClickListener() {

                    @Override
                    public void onDoubleClick(SwipeLayout layout,
                                              boolean surface) {
                        viewgroupholder.swipeLayout.close();
                        Toast.makeText(mContext, "DoubleClick",
                                Toast.LENGTH_SHORT).show();
                    }
                });

        viewgroupholder.swipeLayout.findViewById(R.id.delete).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        viewgroupholder.swipeLayout.close();
                        // position is the one captured at bind time; notifyDataSetChanged rebinds
                        // the rows so the remaining ones get handlers with their new positions,
                        // e.g. deleting row 1 of 3 moves the old row 2 to position 1.
                        list.remove(position);
                        notifyDataSetChanged();
                    }
                });
        viewgroupholder.swipeLayout.findViewById(R.id.listview_item_connect)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The toast counts from 1, so position 0 is shown as number 1.
                        Toast.makeText(mContext, "连接" + (position + 1),
                                Toast.LENGTH_SHORT).show();
                        viewgroupholder.swipeLayout.close();

                    }
                });
        viewgroupholder.swipeLayout.findViewById(R.id.listview_item_syn)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // The animation runs on the tapped button itself, with 1000 passed to
                        // AnimationUtil.initanimaion, before the row closes.
                        AnimationUtil.initanimaion(v, mContext, 1000);

                        Toast.makeText(mContext, "点击同步图片" + (position + 1),
                                Toast.LENGTH_SHORT).show();
                        viewgroupholder.swipeLayout.close();
                    }
                });

    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the ListBean at it.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Click handler holding a row position fixed at construction; its toast also counts from 1.
     */
    class DeleteToastListener implements View.OnClickListener {
        DeleteToastListener(int pos) {
            position = pos;
        }

        private int position;

        @Override
        public void onClick(View v) {
            Toast.makeText(mContext, "删除" + (position + 1), Toast.LENGTH_SHORT)
                    .show();
        }

    }

    /**
     * Fills the three labels straight from the ListBean's getters, with no checks on their values.
     */
    public void filldata(Viewgroupholder viewgroupholder, int position) {
        viewgroupholder.cars_owner.setText(list.get(position).getCarsOwner());
        viewgroupholder.connect_state.setText(list.get(position)
                .getConnectState());
        viewgroupholder.version_code
                .setText(list.get(position).getVersionCode());

    }
}
