/*
 * Shows recharges in a RecyclerView and reports cancel requests through RechargeListener.
 * onCreateViewHolder inflates a row and builds a RechargeHolder whose click listener is this
 * adapter, and onBindViewHolder fills it from mRecharges. The cancel area shows a spinner, a
 * disabled icon or a tinted icon, depending on the recharge's canceling flag, status and
 * expiration. addItems, addItem and getItem all work on the same mRecharges list, which may start
 * null and is created when items first arrive. Each change to the list is followed by the matching
 * notify call so the RecyclerView stays in step with it.
 */
package br.com.nordenia.wifinacidade.vendedor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import br.com.nordenia.androidframework.util.DateUtil;
import br.com.nordenia.androidframework.util.Util;
import br.com.nordenia.androidframework.widget.GenericHolder;
import br.com.nordenia.androidframework.widget.OnItemClickListener;
import br.com.nordenia.wifinacidade.vendedor.R;
import br.com.nordenia.wifinacidade.vendedor.domain.Recharge;
import br.com.nordenia.wifinacidade.vendedor.util.Common;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RechargeAdapter extends RecyclerView.Adapter<RechargeAdapter.RechargeHolder> implements OnItemClickListener {

    private List<Recharge> mRecharges;
    private RechargeListener mListener;

    /**
     * Callback for the host screen; it gets the Recharge whose row reported a click.
     */
    public interface RechargeListener {
        void onCancel(Recharge recharge);
    }

    /**
     * Caches the row's views so binding does not look them up again. The cancel icon's clicks go
     * to the holder itself, which was built with the adapter as its OnItemClickListener.
     */
    static class RechargeHolder extends GenericHolder {

        TextView mDateView;
        TextView mIdView;
        TextView mStatusView;
        TextView mUserView;
        TextView mAmountView;
        TextView mPlanView;
        ImageView mBtnCancelView;
        ProgressBar mCancelLoading;

        RechargeHolder(View item, OnItemClickListener listener) {
            super(item, listener);
            mDateView = item.findViewById(R.id.txv_date);
            mIdView = item.findViewById(R.id.txv_id);
            mStatusView = item.findViewById(R.id.txv_status);
            mUserView = item.findViewById(R.id.txv_user);
            mAmountView = item.findViewById(R.id.txv_amount);
            mPlanView = item.findViewById(R.id.txv_plan);
            mBtnCancelView = item.findViewById(R.id.imv_cancel_recharge);
            mBtnCancelView.setOnClickListener(this);
            mCancelLoading = item.findViewById(R.id.view_cancel_loading);
        }
    }

    /**
     * The list is kept by reference, not copied, so later adds change the caller's list too. A
     * null list is allowed: getItemCount then reports 0, and the add methods create a list.
     */
    public RechargeAdapter(List<Recharge> recharges, RechargeListener listener) {
        mRecharges = recharges;
        mListener = listener;
    }

    @Override
    public RechargeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.wcv_item_recharge, parent, false);
        return new RechargeHolder(item, this);
    }

    @Override
    public void onBindViewHolder(RechargeHolder holder, int position) {

        Recharge recharge = mRecharges.get(position);
        // The context comes from a row view so that strings and colors resolve against the row's
        // theme.
        Context context = holder.mAmountView.getContext();

        holder.mIdView.setText(String.valueOf(recharge.getId()));
        holder.mStatusView.setText(recharge.getStatusName(context));
        holder.mUserView.setText(recharge.getUser());
        holder.mAmountView.setText(context.getString(R.string.wcv_real_amount, recharge.getAmount()));
        holder.mPlanView.setText(recharge.getPlan());

        try {
            // Parses yyyy-MM-dd HH:mm:ss and shows day, month and year over the time, since the
            // pattern contains a line break. If the text does not match the pattern, the raw
            // string is shown instead.
            holder.mDateView.setText(DateUtil.convertFormat("yyyy-MM-dd HH:mm:ss", "dd MMM yyyy \n HH:mm", recharge.getDate()));
        } catch (ParseException ignore) {
            holder.mDateView.setText(recharge.getDate());
        }

        // While a cancel is in progress the spinner replaces the icon. Otherwise the icon is shown
        // again, because a recycled holder may still be hiding it.
        if (!recharge.isCanceling()) {
            holder.mCancelLoading.setVisibility(View.GONE);
            holder.mBtnCancelView.setVisibility(View.VISIBLE);
            // A canceled recharge leaves the button visible but disabled.
            if (Common.STATUS_CANCELED == recharge.getStatus()) {
                holder.mBtnCancelView.setEnabled(false);
            } else if (System.currentTimeMillis() > recharge.getExpiration()) {
                // mutate() gives the row's icon its own state, so its tint is not shared with other rows.
                DrawableCompat.setTintList(holder.mBtnCancelView.getDrawable().mutate(), ContextCompat.getColorStateList(context, R.color.wcv_btn_request_cancel_tint));
                holder.mBtnCancelView.setEnabled(true);
            } else {
                DrawableCompat.setTintList(holder.mBtnCancelView.getDrawable().mutate(), ContextCompat.getColorStateList(context, R.color.wcv_btn_cancel_tint));
                holder.mBtnCancelView.setEnabled(true);
            }
        } else {
            holder.mBtnCancelView.setVisibility(View.GONE);
            holder.mCancelLoading.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return mRecharges != null ? mRecharges.size() : 0;
    }

    /**
     * Each click a holder reports is treated as a cancel request for the recharge at that adapter
     * position.
     */
    @Override
    public void onClick(View view, int position) {
        mListener.onCancel(mRecharges.get(position));
    }

    /**
     * An empty or null batch does nothing. With refreshAll, each incoming item first removes one
     * matching entry found by indexOf, using Recharge equality, so an updated recharge replaces
     * its old copy. The whole list is then re-sorted and redrawn. Without refreshAll, items are
     * appended: for example, 10 rows plus 5 items notify an insert at positions 10 to 14.
     */
    public void addItems(List<Recharge> items, boolean refreshAll) {
        if (Util.isEmpty(items)) {
            return;
        }
        if (mRecharges == null) {
            mRecharges = new ArrayList<>();
        }
        if (refreshAll) {
            for (Recharge recharge : items) {
                int position = mRecharges.indexOf(recharge);
                if (position != -1) {
                    mRecharges.remove(position);
                }
            }
            mRecharges.addAll(items);
            // Newest first
            Collections.sort(mRecharges, new Comparator<Recharge>() {
                @Override
                public int compare(Recharge o1, Recharge o2) {
                    // The date strings are compared as text. For dates in the yyyy-MM-dd HH:mm:ss
                    // form that binding parses, text order equals time order, and swapping o1 and
                    // o2 puts the newest first.
                    return o2.getDate().compareTo(o1.getDate());
                }
            });
            notifyDataSetChanged();
        } else {
            int start = mRecharges.size();
            mRecharges.addAll(items);
            notifyItemRangeInserted(start, items.size());
        }
    }

    /**
     * A single new recharge goes at the top, matching the newest-first order, and only that row is
     * inserted.
     */
    public void addItem(Recharge recharge) {
        if (mRecharges == null) {
            mRecharges = new ArrayList<>();
        }
        mRecharges.add(0, recharge);
        notifyItemInserted(0);
    }

    /**
     * Returns null for a position at or past the end instead of throwing.
     */
    public Recharge getItem(int position) {
        if (position < getItemCount()) {
            return mRecharges.get(position);
        }
        return null;
    }

    /**
     * Finds the row by recharge id with a linear scan. When no id matches it falls back to 0, the
     * same value as a match on the first row.
     */
    public int getItemPosition(long idRecharge) {
        int position = 0;
        for (int i = 0; i < mRecharges.size(); i++) {
            if (mRecharges.get(i).getId() == idRecharge) {
                position = i;
                break;
            }
        }
        return position;
    }
}
