/*
 * Lets the user recharge a client's plan, identified either by CPF or by a client code that is
 * typed or read with the bar-code reader. Opening the screen starts three lookups: the plan list,
 * the balance and whether a bill can be paid. Their results arrive through onFinish, which routes
 * by msg.what. Which input is visible, the CPF field or the client-info panel, is the shared mode
 * flag. recharge, goToBillPage and useBarCode all act on it. A successful recharge returns the
 * Recharge to the caller and closes the screen. A bill payment runs in BillActivity and comes back
 * through onActivityResult.
 */
package br.com.nordenia.wifinacidade.vendedor;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.nordenia.androidframework.app.BarCodeReaderActivity;
import br.com.nordenia.androidframework.dao.WebService;
import br.com.nordenia.androidframework.dao.WebServiceTask;
import br.com.nordenia.androidframework.util.AndroidUtil;
import br.com.nordenia.wifinacidade.vendedor.dao.WCWebService;
import br.com.nordenia.wifinacidade.vendedor.domain.Plan;
import br.com.nordenia.wifinacidade.vendedor.domain.Recharge;
import br.com.nordenia.wifinacidade.vendedor.util.Common;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

public class RechargeActivity extends LoadingActivity implements View.OnClickListener,
        WebServiceTask.ResultListener, AdapterView.OnItemSelectedListener {
    /**
     * Request codes that onActivityResult uses to tell a bar-code read apart from a bill-payment
     * result.
     */
    private static final int RC_BAR_CODE = 1;
    private static final int RC_BILL_PAYMENT = 2;

    /**
     * Extra key under which the Recharge from a successful recharge is handed back in the result
     * intent.
     */
    static final String EXTRA_RECHARGE = "recharge";

    /**
     * Holds whichever of the consult or recharge tasks was started last. Starting one replaces the
     * reference, so onDestroy can cancel only the most recent.
     */
    private WebServiceTask mServiceTask;
    private WebServiceTask mListPlanTask;
    private WebServiceTask mUpdateBalanceTask;
    private WebServiceTask mCheckBillPaymentTask;

    private WCWebService mService;

    /**
     * Stays null until a successful plan list arrives. recharge() indexes it with the plan spinner
     * position.
     */
    private Plan[] mPlans;

    private EditText mCodeView;
    private Spinner mPlansView;
    private Button mConfirmView;
    private Button mBtnPayBillView;
    private View mMoneySignView;
    private TextView mBalanceTextView;
    private View mClientInfoView;
    private TextView mUserNameView;
    private TextView mUserCpfView;
    private EditText mCpfView;
    private TextInputLayout mCpfInput;
    private TextInputLayout mCodeInput;
    private TextView mWarningBillPaymentView;
    private View mBalanceLoadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Method spinner: position 1 switches to code mode and opens the reader, and any other
        // position switches to CPF mode (see onItemSelected).
        ArrayAdapter<CharSequence> adapter =
                ArrayAdapter.createFromResource(this, R.array.wcv_recharge_method_type, android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner spinner = findViewById(R.id.spn_method);

        spinner.setOnItemSelectedListener(this);

        spinner.setAdapter(adapter);

        mBalanceLoadingView = findViewById(R.id.view_balance_loading);
        mMoneySignView = findViewById(R.id.view_money_sign);
        mBalanceTextView = findViewById(R.id.txv_balance);

        mCpfInput = findViewById(R.id.input_cpf);

        mCpfView = findViewById(R.id.edt_cpf);

        mClientInfoView = findViewById(R.id.view_client_info);

        mUserCpfView = mClientInfoView.findViewById(R.id.txv_cpf);
        mUserNameView = mClientInfoView.findViewById(R.id.txv_name);

        mCodeInput = mClientInfoView.findViewById(R.id.input_code);

        mCodeView = mClientInfoView.findViewById(R.id.edt_code);

        mClientInfoView.findViewById(R.id.btn_consult).setOnClickListener(this);

        mPlansView = findViewById(R.id.spn_plan);

        mConfirmView = findViewById(R.id.btn_confirm);

        mConfirmView.setOnClickListener(this);

        mWarningBillPaymentView = findViewById(R.id.txv_bill_warning);

        mBtnPayBillView = findViewById(R.id.btn_pay_bill);

        mBtnPayBillView.setOnClickListener(this);

        // Shared by consult and recharge, while each of the three startup lookups gets its own
        // WCWebService instance.
        mService = new WCWebService();

        // Three lookups start as soon as the screen opens. The action given to each start comes
        // back as msg.what in onFinish, so plans, balance and the bill check must match the cases
        // there.
        mListPlanTask = WebServiceTask.start(getApplicationContext(),
                Common.ACTION_LIST_PLANS, new WCWebService(), this, null);

        mUpdateBalanceTask = WebServiceTask.start(getApplicationContext(),
                Common.ACTION_UPDATE_BALANCE, new WCWebService(), this, null);

        mCheckBillPaymentTask = WebServiceTask.start(getApplicationContext(),
                Common.ACTION_CHECK_PAY_BILL, new WCWebService(), this, null);
    }

    @Override
    int getContentViewResourceId() {
        return R.layout.wcv_activity_recharge;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // mListPlanTask is nulled once its result is handled. The other three keep their reference
        // after finishing, so cancel is also reached for tasks that already completed.
        if (null != mListPlanTask) {
            mListPlanTask.cancel();
        }

        if (null != mUpdateBalanceTask) {
            mUpdateBalanceTask.cancel();
        }

        if (null != mServiceTask) {
            mServiceTask.cancel();
        }

        if (null != mCheckBillPaymentTask) {
            mCheckBillPaymentTask.cancel();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for any other request code are ignored.
        if (requestCode == RC_BAR_CODE) {
            onGotCode(resultCode, data);
        } else if (requestCode == RC_BILL_PAYMENT) {
            onBillPaid(resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                recharge();
                break;
            case R.id.btn_consult:
                consult();
                break;
            case R.id.btn_pay_bill:
                goToBillPage();
                break;
        }
    }

    @Override
    public void onFinish(Message msg) {
        // msg.what is the action passed to WebServiceTask.start, and an action with no case here
        // is silently dropped.
        switch (msg.what) {
            case Common.ACTION_CHECK_PAY_BILL:
                onCheckedBillPayment(msg);
                break;
            case Common.ACTION_LIST_PLANS:
                onPlansListed(msg);
                break;
            case Common.ACTION_UPDATE_BALANCE:
                onBalanceUpdated(msg);
                break;
            case Common.ACTION_RECHARGE:
                onRecharged(msg);
                break;
            case Common.ACTION_CONSULT_CODE:
                onConsulted(msg);
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Choosing position 1 again opens the reader again, because each selection event calls
        // useBarCode afresh.
        useBarCode(position == 1);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * The visibility set here is the only record of the current mode: recharge and goToBillPage
     * send a CPF when mCpfInput is visible and the code otherwise.
     */
    private void useBarCode(boolean useBarCode) {
        if (useBarCode) {
            Intent intent = new Intent(this, BarCodeReaderActivity.class);

            intent.putExtra("message", AndroidUtil.fromHtml(R.string.wcv_msg_read_client_code_id, 0));

            // The reader is given a pattern of five or more ASCII letters or digits: "AB12C"
            // matches, while "AB12" (too short) and "AB-12C" (hyphen) do not.
            intent.putExtra("regex", "^[A-Za-z0-9]{5,}$");

            startActivityForResult(intent, RC_BAR_CODE);

            // The layout switches before the reader returns, so a cancelled or failed read still
            // leaves the code panel showing.
            mCpfInput.setVisibility(View.GONE);

            mClientInfoView.setVisibility(View.VISIBLE);
        } else {
            mCpfInput.setVisibility(View.VISIBLE);

            mClientInfoView.setVisibility(View.GONE);
        }
    }

    /**
     * Spinner positions line up with mPlans indexes, which recharge() relies on. The plan spinner
     * and confirm button are enabled only when a list with at least one plan arrives. On failure
     * only the server message is shown.
     */
    private void onPlansListed(Message msg) {
        if (msg.arg1 == 1) {
            mPlans = (Plan[]) msg.getData().getParcelableArray("list");

            // A null or empty list leaves the plan spinner and confirm button in whatever state
            // the layout gave them.
            if (null != mPlans && mPlans.length > 0) {
                CharSequence[] items = new CharSequence[mPlans.length];

                for (int i = 0; i < mPlans.length; i++) {
                    items[i] = AndroidUtil.fromHtml(R.string.wcv_item_plan, 0, mPlans[i].getName(), mPlans[i].getAmount());
                }

                ArrayAdapter<CharSequence> adp = new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_item, items);

                adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                mPlansView.setAdapter(adp);

                mPlansView.setClickable(true);

                mPlansView.setEnabled(true);

                mConfirmView.setEnabled(true);
            }
        } else {
            Common.showSnackMessage(mContainerView, WCWebService.getMessage(msg), Common.TYPE_MSG_ERROR);
        }

        // Clearing the reference means onDestroy no longer cancels this finished task.
        mListPlanTask = null;
    }

    private void onBalanceUpdated(Message msg) {
        // On failure nothing is shown, and the balance loading view stays visible.
        if (msg.arg1 == 1) {
            mBalanceTextView.setText(msg.getData().getString("item"));

            mBalanceLoadingView.setVisibility(View.GONE);

            mMoneySignView.setVisibility(View.VISIBLE);

            mBalanceTextView.setVisibility(View.VISIBLE);
        }
    }

    private void onCheckedBillPayment(Message msg) {
        // On failure the pay-bill button and the warning keep their layout state.
        if (msg.arg1 == 1) {
            boolean canPayBill = msg.getData().getBoolean("item");

            mBtnPayBillView.setEnabled(canPayBill);

            mWarningBillPaymentView.setVisibility(canPayBill ? View.GONE : View.VISIBLE);
        }
    }

    private void goToBillPage() {
        Intent intent = new Intent(this, BillActivity.class);

        // Validation mirrors recharge(): a CPF is checked with Common.isNotValidCPF, while a code
        // only has to be non-empty.
        if (mCpfInput.getVisibility() == View.VISIBLE) {
            mCpfInput.setErrorEnabled(false);

            if (Common.isNotValidCPF(mCpfView.getText().toString())) {
                mCpfInput.setError(getString(R.string.wcv_error_invalid_cpf));

                return;
            }

            intent.putExtra(BillActivity.EXTRA_CPF, mCpfView.getText().toString());
        } else {
            mCodeInput.setErrorEnabled(false);

            if (TextUtils.isEmpty(mCodeView.getText().toString())) {
                mCodeInput.setError(getString(R.string.wcv_error_field_required));

                return;
            }

            intent.putExtra(BillActivity.EXTRA_CODE, mCodeView.getText().toString());
        }

        // The balance is passed as the text currently displayed, so before the balance lookup
        // returns it is whatever the layout holds.
        intent.putExtra(BillActivity.EXTRA_BALANCE, mBalanceTextView.getText().toString());

        startActivityForResult(intent, RC_BILL_PAYMENT);
    }

    private void recharge() {
        Bundle bundle;

        if (mCpfInput.getVisibility() == View.VISIBLE) {
            mCpfInput.setErrorEnabled(false);

            String cpf = mCpfView.getText().toString();

            if (Common.isNotValidCPF(cpf)) {
                mCpfInput.setError(getString(R.string.wcv_error_invalid_cpf));

                return;
            }

            bundle = new Bundle();

            bundle.putString(WCWebService.EXTRA_CPF, cpf);
        } else {
            mCodeInput.setErrorEnabled(false);

            String code = mCodeView.getText().toString();

            if (TextUtils.isEmpty(code)) {
                mCodeInput.setError(getString(R.string.wcv_error_field_required));

                return;
            }

            bundle = new Bundle();

            bundle.putString(WCWebService.EXTRA_CODE, code);
        }

        // The progress indicator appears only after validation passes, so a rejected input returns
        // without it.
        showProgress(true);

        // The spinner position is used as an index into mPlans. This depends on the plan list
        // having arrived, which is also what enables the confirm button.
        bundle.putLong(WCWebService.EXTRA_ID_PLAN, mPlans[mPlansView.getSelectedItemPosition()].getId());

        mServiceTask = WebServiceTask.start(getApplicationContext(),
                Common.ACTION_RECHARGE, mService, this, bundle);
    }

    private void onRecharged(Message msg) {
        // The server message is shown for both outcomes. Only on success is the result set and the
        // screen closed, and on failure the user stays to retry.
        Toast.makeText(this, WCWebService.getMessage(msg), Toast.LENGTH_LONG).show();

        showProgress(false);

        if (msg.arg1 == 1) {
            Intent intent = new Intent();

            intent.putExtra(EXTRA_RECHARGE, (Recharge) msg.getData().getParcelable("item"));

            setResult(RESULT_OK, intent);

            finish();
        }
    }

    /**
     * RESULT_OK fills in the code and runs the lookup straight away. Results
     * RESULT_PERMISSION_DENIED and RESULT_ERROR carry their text in the "error" extra. Any other
     * result is ignored.
     */
    private void onGotCode(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // The text that was read arrives in the "pc_info" extra. It is placed in the code
            // field so that consult() reads it from there.
            mCodeView.setText(data.getStringExtra("pc_info"));

            consult();
        } else if (resultCode == BarCodeReaderActivity.RESULT_PERMISSION_DENIED) {
            // Camera permission not granted: offer to open the app settings
            Snackbar sb = Common.getSnackMessage(mContainerView, data.getStringExtra("error"),
                    Common.TYPE_MSG_ERROR);

            sb.setAction(R.string.wcv_btn_open_config, v -> {
                Intent i = new Intent();

                i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                i.setData(Uri.fromParts("package", getPackageName(), null));

                // Before Lollipop the settings screen is opened with CLEAR_WHEN_TASK_RESET. From
                // Lollipop on it uses NEW_DOCUMENT, so it opens as its own task entry.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                } else {
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                }

                AndroidUtil.startImplicitIntent(this, i);
            });

            sb.show();
        } else if (resultCode == BarCodeReaderActivity.RESULT_ERROR) {
            Common.showSnackMessage(mContainerView, data.getStringExtra("error"),
                    Common.TYPE_MSG_ERROR);
        }
    }

    /**
     * A cancelled payment shows nothing. Any other non-OK result shows the text from EXTRA_ERROR.
     */
    private void onBillPaid(int resultCode, Intent data) {
        Snackbar snackbar = null;

        if (resultCode == RESULT_OK) {
            // On success the balance text is replaced with the value BillActivity returns, without
            // another balance lookup.
            mBalanceTextView.setText(data.getStringExtra(BillActivity.EXTRA_BALANCE));

            snackbar = Common.getSnackMessage(mContainerView,
                    getString(R.string.wcv_bill_payment_success), Common.TYPE_MSG_SUCCESS);

        } else if (resultCode != RESULT_CANCELED) {
            snackbar = Common.getSnackMessage(mContainerView, data.getCharSequenceExtra(BillActivity.EXTRA_ERROR),
                    Common.TYPE_MSG_ERROR);
        }

        if (null != snackbar) {
            snackbar.show();
        }
    }

    /**
     * Connectivity is checked before the code, so while offline only the connection message
     * appears. The result arrives as ACTION_CONSULT_CODE in onConsulted.
     */
    private void consult() {
        // Any earlier error is cleared first, so an offline attempt leaves no stale field error
        // behind.
        mCodeInput.setErrorEnabled(false);

        if (!Common.isConnected()) {
            Common.showSnackMessage(mContainerView, getString(R.string.wcv_msg_no_connection),
                    Common.TYPE_MSG_ERROR);

            return;
        }

        String code = mCodeView.getText().toString();

        if (TextUtils.isEmpty(code)) {
            mCodeInput.setError(getString(R.string.wcv_error_field_required));

            return;
        }

        showProgress(true);

        Bundle bundle = new Bundle();

        bundle.putString(WCWebService.EXTRA_CODE, code);

        mServiceTask = WebServiceTask.start(getApplicationContext(),
                Common.ACTION_CONSULT_CODE, mService, this, bundle);
    }

    private void onConsulted(Message msg) {
        showProgress(false);

        if (msg.arg1 == 1) {
            // The first element is shown as the name, and the second fills the masked-CPF format
            // string.
            String[] item = msg.getData().getStringArray("item");

            mUserNameView.setText(item[0]);

            mUserCpfView.setText(getString(R.string.wcv_masked_cpf, item[1]));
        } else {
            Common.showSnackMessage(mContainerView, WebService.getMessage(msg), Common.TYPE_MSG_ERROR);
        }
    }
}
