package br.com.nordenia.androidframework.widget;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * ViewHolder that reports the clicks of the views it is set on, with the row's adapter position.
 * It registers no view by itself: subclasses call setOnClickListener(this) on the views they want.
 */
public abstract class GenericHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final OnItemClickListener mListener;

    public GenericHolder(View itemView, OnItemClickListener listener) {
        super(itemView);
        mListener = listener;
    }

    @Override
    public void onClick(View view) {
        if (mListener != null) {
            mListener.onClick(view, getAdapterPosition());
        }
    }
}
