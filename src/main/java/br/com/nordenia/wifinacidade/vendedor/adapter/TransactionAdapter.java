/*
 * Shows account transactions in a RecyclerView, one row per Transaction. Each row shows the
 * amount, a reformatted date, and a description and color chosen by transaction type. The same
 * color is used for the amount text and the row's circle view. The adapter holds an ArrayList that
 * callers can prepend to with addItens, swap with replaceItens, or read back live through
 * getItens.
 */
package br.com.nordenia.wifinacidade.vendedor.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import br.com.nordenia.androidframework.util.DateUtil;
import br.com.nordenia.androidframework.util.Util;
import br.com.nordenia.wifinacidade.vendedor.R;
import br.com.nordenia.wifinacidade.vendedor.domain.Transaction;
import br.com.nordenia.wifinacidade.vendedor.util.Common;

import java.text.ParseException;
import java.util.ArrayList;

public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.TransactionViewHolder> {

    /**
     * May be null; getItemCount reports 0 until addItens creates a list or replaceItens supplies
     * one.
     */
    private ArrayList<Transaction> mItens;

    static class TransactionViewHolder extends RecyclerView.ViewHolder {

        TextView mAmountView;
        TextView mDateView;
        TextView mDescriptionView;
        View mCircleView;

        TransactionViewHolder(View view) {
            super(view);
            mAmountView = view.findViewById(R.id.txv_amount);
            mDateView = view.findViewById(R.id.txv_date);
            mDescriptionView = view.findViewById(R.id.txv_description);
            mCircleView = view.findViewById(R.id.view_circle);
        }
    }

    public TransactionAdapter(ArrayList<Transaction> itens) {
        mItens = itens;
    }

    @Override
    public TransactionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wcv_item_transaction, parent, false);
        return new TransactionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TransactionViewHolder holder, int position) {

        Transaction transaction = mItens.get(position);
        View view = holder.mCircleView;
        // The application context resolves the colors and strings, so the row's theme is not used
        // here.
        Context context = view.getContext().getApplicationContext();
        int color;
        holder.mAmountView.setText(transaction.getValue());
        try {
            // The date is shown the same way as in RechargeAdapter. Text that does not match
            // yyyy-MM-dd HH:mm:ss is shown raw.
            holder.mDateView.setText(DateUtil.convertFormat("yyyy-MM-dd HH:mm:ss", "dd MMM yyyy \n HH:mm", transaction.getDate()));
        } catch (ParseException ignore) {
            holder.mDateView.setText(transaction.getDate());
        }

        // Payments and canceled recharges get the success color and recharges get the danger
        // color. Any other type gets the secondary text color and the unknown label. Recharge and
        // cancel descriptions include the recharge amount.
        switch (transaction.getType()) {
            case Common.TYPE_TRANSACTION_PAYMENT:
                color = ContextCompat.getColor(context, R.color.wcvColorSuccess);
                holder.mDescriptionView.setText(context.getString(R.string.wcv_transaction_description_payment));
                break;
            case Common.TYPE_TRANSACTION_RECHARGE:
                color = ContextCompat.getColor(context, R.color.wcvColorDanger);
                holder.mDescriptionView.setText(context.getString(R.string.wcv_transaction_description_recharge, transaction.getRechargeAmount()));
                break;
            case Common.TYPE_TRANSACTION_CANCELED:
                color = ContextCompat.getColor(context, R.color.wcvColorSuccess);
                holder.mDescriptionView.setText(context.getString(R.string.wcv_transaction_description_canceled, transaction.getRechargeAmount()));
                break;
            default:
                color = ContextCompat.getColor(context, R.color.wcvTextSecondary);
                holder.mDescriptionView.setText(context.getString(R.string.wcv_unknown));
        }

        ((GradientDrawable) view.getBackground()).setColor(color);
        holder.mAmountView.setTextColor(color);
    }

    @Override
    public int getItemCount() {
        return mItens != null ? mItens.size() : 0;
    }

    /**
     * New transactions are added at the front, so a batch of 3 appears at positions 0 to 2 and
     * earlier rows shift down.
     */
    public void addItens(ArrayList<Transaction> itens) {
        if (Util.isEmpty(itens)) {
            return;
        }
        if (mItens == null) {
            mItens = new ArrayList<>();
        }
        mItens.addAll(0, itens);
        notifyItemRangeInserted(0, itens.size());
    }

    /**
     * Takes the caller's list by reference, and null is allowed, then redraws every row.
     */
    public void replaceItens(ArrayList<Transaction> itens) {
        mItens = itens;
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, so any change a caller makes to it needs a matching notify
     * call.
     */
    public ArrayList<Transaction> getItens() {
        return mItens;
    }
}
