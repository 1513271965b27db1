/*
 * Loads a bill through WebServiceTask and lets the user pay it, then reports the outcome to the
 * caller through setResult. onCreate starts ACTION_GET_BILL with either a CPF or a code taken from
 * the intent. onFinish routes each result by message.what: a loaded bill fills the views, and a
 * load failure finishes with an error extra. The pay button starts ACTION_PAY_BILL using ids from
 * the loaded mBill. Success returns the new balance, and failure shows a snackbar and keeps the
 * screen open.
 */
package br.com.nordenia.wifinacidade.vendedor;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import br.com.nordenia.androidframework.dao.WebService;
import br.com.nordenia.androidframework.dao.WebServiceTask;
import br.com.nordenia.androidframework.util.DateUtil;
import br.com.nordenia.wifinacidade.vendedor.dao.WCWebService;
import br.com.nordenia.wifinacidade.vendedor.domain.Bill;
import br.com.nordenia.wifinacidade.vendedor.util.Common;

import java.text.ParseException;

public class BillActivity extends LoadingActivity
        implements View.OnClickListener, WebServiceTask.ResultListener {

    /**
     * Extra keys shared with the caller. EXTRA_BALANCE carries the balance to display on the way
     * in and the new balance on the way out.
     */
    final static String EXTRA_ERROR = "msg_error";

    final static String EXTRA_BALANCE = "balance";
    final static String EXTRA_CPF = "cpf";
    final static String EXTRA_CODE = "code";

    private Bill mBill;
    private WebServiceTask mServiceTask;
    private WCWebService mService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        TextView txvBalance = findViewById(R.id.txv_balance);
        txvBalance.setText(getString(R.string.wcv_amount_available, intent.getStringExtra(EXTRA_BALANCE)));

        findViewById(R.id.btn_pay_bill).setOnClickListener(this);

        Bundle args = new Bundle();
        // The CPF takes precedence. The code is sent only when no CPF extra is present, under the
        // same key names as the extras.
        if(getIntent().hasExtra(EXTRA_CPF)) {
            args.putString(EXTRA_CPF, intent.getStringExtra(EXTRA_CPF));
        } else {
            args.putString(EXTRA_CODE, intent.getStringExtra(EXTRA_CODE));
        }

        mService = new WCWebService();
        // ACTION_GET_BILL fetches the bill and ACTION_PAY_BILL pays it; onFinish receives the same
        // value in message.what.
        mServiceTask = WebServiceTask.start(getApplicationContext(), Common.ACTION_GET_BILL, mService, this, args);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mServiceTask holds only the most recently started task, since payBill replaces it.
        if (mServiceTask != null) {
            mServiceTask.cancel();
        }
    }

    @Override
    int getContentViewResourceId() {
        return R.layout.wcv_activity_bill;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_pay_bill) {
            payBill();
        }
    }

    @Override
    public void onFinish(Message message) {
        switch (message.what) {
            case Common.ACTION_GET_BILL:
                onGotBill(message);
                break;
            case Common.ACTION_PAY_BILL:
                onBillPaid(message);
                break;
        }
    }

    private void onGotBill(Message message) {
        // arg1 == 1 marks success, and the result is read from the "item" key of the message data.
        if (message.arg1 == 1) {
            Bundle bundle = message.getData();
            mBill = bundle.getParcelable("item");

            TextView txv = findViewById(R.id.txv_value);
            txv.setText(mBill.getValue());

            txv = findViewById(R.id.txv_name);
            txv.setText(mBill.getPayerName());

            txv = findViewById(R.id.txv_description);
            txv.setText(mBill.getDescription());

            txv = findViewById(R.id.txv_date);

            try {
                // Turns a yyyy-MM-dd value into a month name and year. If it cannot be parsed, the
                // raw string is shown instead.
                txv.setText(DateUtil.convertFormat("yyyy-MM-dd", "MMMM yyyy", mBill.getDate()));
            } catch (ParseException e) {
                txv.setText(mBill.getDate());
            }

            // Progress is hidden only on success, because the failure branch finishes the
            // activity.
            showProgress(false);
        } else {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_ERROR, WebService.getMessage(message));

            // RESULT_FIRST_USER + 1 lets the caller tell a failed load apart from a cancel or a
            // paid bill.
            setResult(RESULT_FIRST_USER + 1, intent);
            finish();
        }
    }

    /**
     * Reads the payer and bill ids from mBill, which onGotBill sets.
     */
    private void payBill() {
        showProgress(true);
        Bundle args = new Bundle();

        args.putLong(WCWebService.EXTRA_ID_PAYER, mBill.getPayerId());
        args.putLong(WCWebService.EXTRA_ID_BILL, mBill.getId());

        mServiceTask = WebServiceTask.start(getApplicationContext(), Common.ACTION_PAY_BILL, mService, this, args);
    }

    private void onBillPaid(Message message) {
        // Hidden in both branches, so the content returns and the user can retry after an error.
        showProgress(false);
        if (message.arg1 == 1) {
            Intent intent = new Intent();
            // The new balance arrives as a string under "item".
            intent.putExtra(EXTRA_BALANCE, message.getData().getString("item"));

            setResult(RESULT_OK, intent);
            finish();
        } else {
            // mContainerView comes from LoadingActivity and anchors the snackbar.
            Common.getSnackMessage(mContainerView, WebService.getMessage(message), Common.TYPE_MSG_ERROR).show();
        }
    }
}
