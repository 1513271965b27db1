package br.com.nordenia.androidframework.widget;

import android.view.View;

public interface OnItemClickListener {
    void onClick(View view, int position);
}
