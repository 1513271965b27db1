/*
 * Shows the transaction statement one month at a time from a local TransactionDao, with arrows
 * that step the month back or forward and a balance header. loadStatement sets the DAO filter to
 * the selected month as "yyyy-MM" and starts an asynchronous findAll. That task reports back
 * through onLoad, which replaces the list, and onUpdate, which appends to it. Only one task is
 * tracked: it is cancelled before a month change and on destroy. The DAO is opened in onCreate and
 * closed in onDestroy, so it must not be used after that.
 */
package br.com.nordenia.wifinacidade.vendedor;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.nordenia.androidframework.dao.LoadDataTask;
import br.com.nordenia.androidframework.util.DateUtil;
import br.com.nordenia.androidframework.util.Util;
import br.com.nordenia.wifinacidade.vendedor.adapter.TransactionAdapter;
import br.com.nordenia.wifinacidade.vendedor.dao.TransactionDao;
import br.com.nordenia.wifinacidade.vendedor.domain.Transaction;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class StatementActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, LoadDataTask.LoadListener<Transaction> {

    /**
     * Bundle key for the selected instant in milliseconds, which is saved and restored across
     * recreation.
     */
    private final String EXTRA_CURRENT_MONTH = "current_month";

    private Calendar mSelectedTime;

    private SwipeRefreshLayout mRefreshView;
    private TextView mBalanceView;
    private TextView mTabView;
    private View mNoContentView;
    private View mBtnPrevView;
    private View mBtnNextView;

    private TransactionAdapter mAdapter;
    private TransactionDao mDao;

    /**
     * Makes the balance header read from the DAO only once, on the first onUpdate after creation.
     */
    private boolean mBalanceNotUpdated;

    /**
     * The month at creation, taken before any saved state is restored, so after recreation it is
     * still today's month rather than the restored one.
     */
    private String mCurrentMonth;

    private LoadDataTask<Transaction> mCurrentTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wcv_activity_statement);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mTabView = findViewById(R.id.txv_tab);

        mBtnPrevView = findViewById(R.id.imv_btn_prev);

        mBtnPrevView.setOnClickListener(this);

        mBtnNextView = findViewById(R.id.imv_btn_next);

        mBtnNextView.setOnClickListener(this);

        mBalanceView = findViewById(R.id.txv_balance);

        mBalanceView.setText(getString(R.string.wcv_default_balance_value));

        mRefreshView = findViewById(R.id.srl_refresh);

        mRefreshView.setOnRefreshListener(this);

        mRefreshView.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent);

        mAdapter = new TransactionAdapter(null);

        RecyclerView list = mRefreshView.findViewById(R.id.rcv_transactions);

        list.setLayoutManager(new LinearLayoutManager(this));

        list.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        list.setAdapter(mAdapter);

        mNoContentView = findViewById(R.id.view_no_content);
        ((TextView) mNoContentView.findViewById(R.id.txv_no_content)).setText(R.string.wcv_msg_statement_empty);

        mSelectedTime = Calendar.getInstance();

        mCurrentMonth = DateUtil.format(mSelectedTime.getTime(), "yyyy-MM");

        // The saved instant overrides the current time only after mCurrentMonth has already been
        // computed from now.
        if (null != savedInstanceState) {
            mSelectedTime.setTimeInMillis(savedInstanceState.getLong(EXTRA_CURRENT_MONTH));
        }

        updateTabTime();

        mBalanceNotUpdated = true;

        mDao = (TransactionDao) new TransactionDao().open();

        mCurrentTask = loadStatement();

        // The refresh indicator stays on until onUpdate turns it off.
        mRefreshView.setRefreshing(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The full instant is saved, not just the month, so the restored Calendar keeps its day
        // and time of day too.
        outState.putLong(EXTRA_CURRENT_MONTH, mSelectedTime.getTimeInMillis());

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (null != mCurrentTask) {
            mCurrentTask.cancel();
        }

        mDao.close();

        mDao = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        // A pull-to-refresh only hides the indicator and starts no reload.
        mRefreshView.setRefreshing(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imv_btn_next:
                updateStatement(1);
                break;
            case R.id.imv_btn_prev:
                updateStatement(-1);
                break;

        }

        // The indicator is turned on after any click, including one on a view with no case above.
        mRefreshView.setRefreshing(true);
    }

    /**
     * @param list Transaction itens
     */
    @Override
    public void onUpdate(List<Transaction> list) {
        if (!Util.isEmpty(list)) {
            mNoContentView.setVisibility(View.GONE);

            // New items are appended, and the empty-state view is hidden only when something
            // arrives.
            mAdapter.addItens((ArrayList) list);
        }

        if (mBalanceNotUpdated) {
            // If the last balance is empty, the default balance text set in onCreate stays.
            String balance = mDao.getLastBalance();

            if (!TextUtils.isEmpty(balance)) {
                mBalanceView.setText(balance);
            }

            mBalanceNotUpdated = false;
        }

        mRefreshView.setRefreshing(false);
    }

    /**
     * @param list Loaded transactions
     */
    @Override
    public void onLoad(List<Transaction> list) {
        mAdapter.replaceItens((ArrayList) list);

        if (!Util.isEmpty(list)) {
            mNoContentView.setVisibility(View.GONE);
        } else {
            mNoContentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * @param value Difference in months. It could be +1 or -1. Only.
     */
    private void updateStatement(int value) {
        // The running task is cancelled before the filter and month change.
        mCurrentTask.cancel();

        mBtnPrevView.setEnabled(false);

        mBtnNextView.setEnabled(false);

        // Calendar.add clamps the day to the target month: January 31 plus one month gives
        // February 28 (29 in a leap year).
        mSelectedTime.add(Calendar.MONTH, value);

        updateTabTime();

        mCurrentTask = loadStatement();

        // The buttons are re-enabled as soon as loadStatement returns the new task, not when its
        // data has loaded.
        mBtnPrevView.setEnabled(true);

        mBtnNextView.setEnabled(true);
    }

    private void updateTabTime() {
        // Shows the month abbreviation and four-digit year, upper-cased.
        mTabView.setText(DateUtil.format(mSelectedTime.getTime(), "MMM yyyy").toUpperCase());
    }

    @SuppressWarnings("unchecked")
    private LoadDataTask<Transaction> loadStatement() {
        String filter = DateUtil.format(mSelectedTime.getTime(), "yyyy-MM");

        mDao.setFilter(filter);

        // The second argument is true for any month other than the one at creation, and false for
        // that month.
        return mDao.findAll(this, !mCurrentMonth.equals(filter));
    }
}
