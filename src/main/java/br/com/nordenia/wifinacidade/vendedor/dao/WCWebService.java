/*
 * Talks to the vendor web service over HTTP and turns each JSON reply into an Android Message for
 * the caller. run picks an action method from the action code. Each action starts from
 * getDefaultParameters, which adds the device id, a time-based hash, the seller credentials and
 * any hotspot data in Environment. request then posts them and maps the server "cod" to success or
 * failure. Clock offset and sync timestamps live in Preferences, and fetched recharges and
 * transactions are written to the local DAOs. actionCheckLocalInformation fills Environment, which
 * every later request then carries.
 */
package br.com.nordenia.wifinacidade.vendedor.dao;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;

import br.com.nordenia.androidframework.dao.WebService;
import br.com.nordenia.androidframework.net.Connection;
import br.com.nordenia.androidframework.util.AndroidUtil;
import br.com.nordenia.androidframework.util.DateUtil;
import br.com.nordenia.androidframework.util.Util;
import br.com.nordenia.wifinacidade.vendedor.R;
import br.com.nordenia.wifinacidade.vendedor.domain.Bill;
import br.com.nordenia.wifinacidade.vendedor.domain.Plan;
import br.com.nordenia.wifinacidade.vendedor.domain.Recharge;
import br.com.nordenia.wifinacidade.vendedor.domain.Transaction;
import br.com.nordenia.wifinacidade.vendedor.util.Common;
import br.com.nordenia.wifinacidade.vendedor.util.Environment;

import java.io.EOFException;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every action returns a Message with the same layout: arg1 is 1 on success and 0 on failure, and
 * arg2 is the server "cod" or -1 when no reply was parsed. The data bundle holds "message" for
 * display text and "server_response" for the raw JSON, plus "item" or "list" for parsed results. A
 * null return means no result at all: the task was stopped, an EOFException occurred, or the clock
 * resync gave up.
 */
public class WCWebService extends WebService {

    /**
     * O código 0 é usado para indicar a inexistência de um determinado item no serviço web.
     */
    public static final int ERROR_INEXISTENTE_ITEM = 0;

    /**
     * Código de erro que indica que o usuário não tem autorização para solicitar a ação.
     */
    public static final int ERROR_USER_AUTH = 80;

    /**
     * Keys under which run reads each action's arguments from the Bundle; a missing long key reads
     * as 0 and a missing string as null.
     */
    public static final String EXTRA_ID_RECHARGE = "id_recharge";

    public static final String EXTRA_CODE = "code";

    public static final String EXTRA_CPF = "cpf";

    public static final String EXTRA_ID_PLAN = "id_plan";

    public static final String EXTRA_PASSWORD = "pass";

    public static final String EXTRA_REASON = "reason";

    public static final String EXTRA_ID_BILL = "id_bill";

    public static final String EXTRA_ID_PAYER = "id_payer";

    /**
     * Base address that every endpoint path below is appended to, so it must end with a slash; it
     * can be overridden with the "vendedor.web_service_url" system property.
     */
    private final String URL = System.getProperty("vendedor.web_service_url", "https://web.vendor-portal.example/web_service/");

    @Override
    public Message run(Context context, Connection c, int action, Bundle args) {
        // Each case reads only the extras its action needs; an action code not listed here falls
        // through to the null return.
        switch (action) {
            case Common.ACTION_CANCEL_RECHARGE:
                return this.actionCancelRecharge(context, c, args.getLong(EXTRA_ID_RECHARGE));
            case Common.ACTION_CHECK_PAY_BILL:
                return this.actionCheckBillPayment(context, c);
            case Common.ACTION_AUTHENTICATE:
                return this.actionAuthenticate(context, c, args.getString(EXTRA_CPF), args.getString(EXTRA_PASSWORD));
            case Common.ACTION_UPDATE_ENVIRONMENT:
                return this.actionCheckLocalInformation(c);
            case Common.ACTION_GET_BILL:
                return this.actionGetBill(context, c, args.getString(EXTRA_CPF), args.getString(EXTRA_CODE));
            case Common.ACTION_LIST_PLANS:
                return this.actionListPlans(context, c);
            case Common.ACTION_LIST_RECHARGE:
                return this.actionListRecharge(context, c);
            case Common.ACTION_LIST_TRANSACTION:
                return this.actionListTransactions(context, c);
            case Common.ACTION_PAY_BILL:
                return this.actionPayBill(context, c, args.getLong(EXTRA_ID_BILL), args.getLong(EXTRA_ID_PAYER));
            case Common.ACTION_RECHARGE:
                return this.actionRecharge(context, c, args.getString(EXTRA_CODE), args.getString(EXTRA_CPF),
                        args.getLong(EXTRA_ID_PLAN));
            case Common.ACTION_REQUEST_CANCEL_RECHARGE:
                return this.actionRequestCancelRecharge(context, c, args.getLong(EXTRA_ID_RECHARGE), args.getString(EXTRA_REASON));
            case Common.ACTION_UPDATE_BALANCE:
                return this.actionUpdateBalance(context, c);
            case Common.ACTION_CONSULT_CODE:
                return this.actionConsultUserCode(context, c, args.getString(EXTRA_CODE));
        }
        return null;
    }

    /**
     * Obtém uma estimativa do timestamp atual do servidor de banco de dados.
     * Programaticamente esse valor é dado pelo horário atual do device adicionado ao valor da diferença
     * em milisegundos entre o horário do dispositivo e o do servidor no instante que a função {@link
     * #updateTimestampDiff(android.content.Context, br.com.nordenia.androidframework.net.Connection)}
     * foi executada.
     *
     * @param context Context  Contexto que está solicitando tal informação.
     * @return Uma string com um horário aproximado do servidor.
     */
    private String getServerEstimatedTime(Context context) {
        // Example: device time 10:00:30 and a stored difference of -60000 ms give an estimated
        // server time of 09:59:30, which is then formatted by DateUtil.
        return DateUtil.getTimestampAsString(new Date(new Date().getTime() + Preferences.getDiffTimestampServer(context)), false);
    }

    /**
     * Stores the server-minus-device offset in milliseconds. It returns false only on an
     * EOFException; any other failure is logged and still reports true, leaving the previous
     * offset in place.
     */
    private boolean updateTimestampDiff(Context context, Connection c) {
        try {
            String txt = c.request(URL + "timestamp.php");
            Date d = new Date();
            // The server time is read with minute precision. For example, a reply of 10:05 against
            // a device time of 10:03:20 stores +100000 ms.
            Date remote = new SimpleDateFormat("yyyy-MM-dd HH:mm", Util.getBRLocale()).parse(txt);
            long diff = remote.getTime() - d.getTime();
            Preferences.storeDiffTimestampServer(context, diff);
        } catch (Exception ex) {
            Log.e("VENDOR_APP", ex.getMessage(), ex);
            if (ex instanceof EOFException) {
                return false;
            }
        }
        return true;
    }

    private Map<String, String> getDefaultParameters(Context context) {
        // Uses the CPF and password saved in Preferences; actionAuthenticate calls the
        // three-argument form instead so it can check credentials that are not yet stored.
        return getDefaultParameters(context, Preferences.getCPF(context), Preferences.getPassword(context));
    }

    /**
     * A fresh map is built on each call, so callers may add action-specific keys without affecting
     * other requests.
     */
    private Map<String, String> getDefaultParameters(Context context, String cpf, String password) {
        Map<String, String> params = new HashMap<String, String>();
        String authId = "AND" + AndroidUtil.getDeviceId();
        // The hash ties the request to the device and to the estimated server minute. If the
        // device clock drifts from the server, the hash no longer matches and the server answers
        // with code 70, which request handles.
        String hash = getServerEstimatedTime(context) + authId + "<SECRET_KEY>";
        // Hex.encodeHex of a SHA-1 digest gives a 40-character lowercase hexadecimal string.
        hash = new String(Hex.encodeHex(DigestUtils.sha1(hash)));

        params.put("id_dispositivo", authId);
        params.put("login", "app_client");
        params.put("hash", hash);
        params.put("cpf", cpf);
        // The password is only sent when present, so ordinary actions that rely on the stored
        // session omit "senha" when none is saved.
        if (!TextUtils.isEmpty(password)) {
            params.put("senha", password);
        }
        // The hotspot fields are only sent after actionCheckLocalInformation has filled
        // Environment; after Environment.clear they are omitted again.
        if (Environment.server != null) {
            params.put("server", Environment.server);
        }
        if (Environment.mac != null) {
            params.put("mac", Environment.mac);
        }
        if (Environment.ip != null) {
            params.put("ip_user", Environment.ip);
        }
        return params;
    }

    /**
     * isEncoded is passed straight to Connection.request. isRetry limits the code-70 resync to a
     * single extra attempt.
     */
    private Message request(final Context context, final String url, Connection c, Map<String, String> params, boolean isEncoded, boolean isRetry) {
        Message message = Message.obtain();
        // Starts at -1 so a failure before any JSON is parsed cannot be mistaken for a server
        // code, including code 0.
        message.arg2 = -1;
        Spanned msg = null;
        try {
            // A stopped task returns null before any network call, so the caller gets no Message
            // at all.
            if(isStop()) {
                return null;
            }
            // Both timeouts are 8000 ms.
            String data = c.request(url, 8000, 8000, params, isEncoded);

            JSONObject json = new JSONObject(data);
            message.arg1 = 1;
            message.arg2 = json.getInt("cod");
            message.getData().putString("server_response", data);

            // Código 70: resincroniza o horário com o servidor e tenta novamente uma única vez, com o hash refeito
            if (message.arg2 == 70 && !isRetry) {
                if (updateTimestampDiff(context, c)) {
                    params.putAll(getDefaultParameters(context, params.get("cpf"), params.get("senha")));
                    // putAll overwrites the stale id, hash and credentials in the same map while
                    // keeping the action-specific keys, then repeats the call once. If the retry
                    // gets code 70 again, it falls through and the switch below marks it as a
                    // failure.
                    return this.request(context, url, c, params, isEncoded, true);
                }
                // Null is returned only when the resync hit an EOFException.
                return null;
            }
            // For every parsed reply, including failures, the server's own "msg" becomes the text
            // shown to the user unless the default branch below replaces it.
            msg = AndroidUtil.fromHtml(json.getString("msg"), 0);
        } catch (JSONException ex) {
            message.arg1 = 0;
            msg = AndroidUtil.fromHtml(R.string.wcv_error_wrong_format, 0);
        } catch (EOFException ex) {
            return null;
        } catch (IOException ex) {
            message.arg1 = 0;
            msg = AndroidUtil.fromHtml(R.string.wcv_error_connection_timeout, 0);
        } catch (Exception ex) {
            message.arg1 = 0;
            msg = AndroidUtil.fromHtml(R.string.wcv_error_unexpected, 0);
        }

        // Apenas o código 2 indica sucesso; códigos desconhecidos recebem uma mensagem genérica
        if (message.arg1 == 1) {
            // Codes listed here keep the server's message. Any other code is replaced by a generic
            // text that includes the code, e.g. cod 41 produces the unsupported-code string
            // formatted with 41.
            switch (message.arg2) {
                case ERROR_INEXISTENTE_ITEM:
                case 1:
                    message.arg1 = 0;
                    break;
                case 2:
                    message.arg1 = 1;
                    break;
                case 7:
                case 56:
                case 63:
                case 65:
                case 70:
                case 72:
                case ERROR_USER_AUTH:
                case 82:
                case 88:
                case 99:
                case 85:
                case 86:
                    message.arg1 = 0;
                    break;
                default:
                    message.arg1 = 0;
                    msg = AndroidUtil.fromHtml(R.string.wcv_error_unsupported_code, 0, message.arg2);
            }
        }

        // When arg1 is 0 the action methods below skip parsing and return this Message with only
        // the request's error text.
        message.getData().putCharSequence("message", msg);
        return message;
    }

    private Message actionListPlans(final Context context, Connection c) {
        Map<String, String> params = getDefaultParameters(context);
        // Every plan request filters on the fixed status value 2.
        params.put("status_plano", "2");

        Message message = request(context, URL + "plano/lista_plano.php", c, params, false, false);
        if (message != null && message.arg1 == 1) {
            try {
                JSONObject json = new JSONObject(getResponse(message));

                JSONArray pl = json.getJSONArray("plano");

                // The array is sized from the reply, so an empty "plano" array yields an empty,
                // non-null list.
                Plan[] plans = new Plan[pl.length()];

                for (int i = 0; i < pl.length(); i++) {
                    JSONObject o = pl.getJSONObject(i);

                    Plan plan = new Plan();
                    plan.setId(o.getLong("id_plano"));
                    plan.setName(o.getString("nome_plano"));
                    plan.setAmount(o.getString("valor_plano"));

                    plans[i] = plan;
                }

                message.getData().putParcelableArray("list", plans);

            } catch (JSONException ex) {
                message.arg1 = 0;
                message.getData().putCharSequence("message", getString(R.string.wcv_error_wrong_format));
            }
        }
        return message;
    }

    private Message actionRecharge(final Context context, Connection c, String identity, String cpf, long idPlan) {
        Map<String, String> params = getDefaultParameters(context);

        // A non-empty identity takes precedence, and the CPF is sent only when no identity is
        // given.
        if (!TextUtils.isEmpty(identity)) {
            params.put("identidade", identity);
        } else {
            params.put("cpf_cliente", cpf);
        }
        params.put("id_plano", String.valueOf(idPlan));

        Message message = request(context, URL + "recarga/inserir_recarga.php", c, params, false, false);
        if (message != null && message.arg1 == 1) {
            // Replaces the server's text with the local success message before parsing, so a later
            // parse error overwrites it again.
            message.getData().putString("message", getString(R.string.wcv_recharged_success).toString());

            try {
                JSONObject json = new JSONObject(getResponse(message));

                Recharge obj = new Recharge();
                obj.setId(json.getLong("id_recarga"));
                obj.setDate(json.getString("data_recarga"));
                obj.setStatus(json.getInt("status_recarga"));
                obj.setUser(json.getString("nome_cliente"));
                obj.setAmount(json.getString("valor_plano"));
                obj.setPlan(json.getString("nome_plano"));
                obj.setExpiration(Common.getTime(json.getString("data_validade")));

                // The new recharge is inserted into the local database only after every field has
                // parsed.
                RechargeDao dao = (RechargeDao) new RechargeDao().open();
                dao.insert(obj);
                dao.close();

                message.getData().putParcelable("item", obj);

            } catch (JSONException ex) {
                message.arg1 = 0;
                message.getData().putCharSequence("message", getString(R.string.wcv_error_wrong_format));
            }
        }
        return message;
    }

    Message actionListRecharge(Context context, Connection c) {
        Map<String, String> params = getDefaultParameters(context);

        // Incremental sync: the timestamp saved by the previous successful call asks the server
        // only for changes since then; with no timestamp the full list is requested.
        String timestamp = Preferences.getLastUpdateRecharge(context);
        if (!TextUtils.isEmpty(timestamp)) {
            params.put("ultima_atualizacao", timestamp);
        }

        Message message = request(context, URL + "recarga/lista_recargas_vendidas.php", c, params, false, false);
        if (message != null && message.arg1 == 1) {
            RechargeDao dao = (RechargeDao) new RechargeDao().open();

            try {
                JSONObject json = new JSONObject(getResponse(message));

                JSONArray data = json.getJSONArray("recargas");

                ArrayList<Recharge> recharges = new ArrayList<Recharge>();

                for (int i = 0; i < data.length(); i++) {
                    JSONObject o = data.getJSONObject(i);

                    Recharge obj = new Recharge();
                    obj.setId(o.getLong("id_recarga"));
                    obj.setDate(o.getString("data_recarga"));
                    obj.setStatus(o.getInt("status_recarga"));
                    obj.setUser(o.getString("nome_cliente"));
                    obj.setAmount(o.getString("valor_plano"));
                    obj.setPlan(o.getString("nome_plano"));
                    obj.setExpiration(Common.getTime(o.getString("data_validade")));

                    recharges.add(obj);

                    // Each item is saved as soon as it is parsed. If a later item fails, the
                    // earlier ones stay stored but the timestamp below is not updated, so the next
                    // call asks again from the old point.
                    dao.save(obj);
                }

                String ts = json.getString("ultima_atualizacao");
                // Stored only after every item has been saved, which keeps the next incremental
                // request from skipping entries.
                Preferences.storeLastUpdateRecharge(context, ts);

                message.getData().putParcelableArrayList("list", recharges);
            } catch (JSONException ex) {
                message.arg1 = 0;
                message.getData().putCharSequence("message", getString(R.string.wcv_error_wrong_format));
            } finally {
                // Closing in finally releases the DAO on both the success path and the parse-error
                // path.
                dao.close();
            }
        }
        return message;
    }

    private Message actionCancelRecharge(Context context, Connection c, long id) {
        Map<String, String> params = getDefaultParameters(context);
        params.put("id_recarga", String.valueOf(id));

        Message message = request(context, URL + "recarga/cancelar_recarga.php", c, params, false, false);
        if (message != null) {
            // The id is attached even on failure so the caller can tell which recharge the reply
            // refers to.
            message.getData().putLong("item", id);
            if (message.arg1 == 1) {
                //Atualiza o status localmente
                RechargeDao dao = (RechargeDao) new RechargeDao().open();
                // The local status is only updated when the server confirms and the recharge is
                // already in the local database; otherwise nothing local changes.
                Recharge r = dao.findById(id);
                if (r != null) {
                    r.setStatus(Common.STATUS_CANCELED);
                    dao.save(r);
                }
                dao.close();
            }
        }
        return message;
    }

    Message actionListTransactions(Context context, Connection c) {
        Map<String, String> params = getDefaultParameters(context);

        // Same incremental scheme as actionListRecharge, with its own separate timestamp.
        String timestamp = Preferences.getLastUpdateTransaction(context);
        if (!TextUtils.isEmpty(timestamp)) {
            params.put("ultima_atualizacao", timestamp);
        }

        Message message = request(context, URL + "financeiro/lista_extrato.php", c, params, false, false);
        if (message != null && message.arg1 == 1) {
            TransactionDao dao = (TransactionDao) new TransactionDao().open();

            try {
                JSONObject json = new JSONObject(getResponse(message));

                JSONArray data = json.getJSONArray("extrato");

                ArrayList<Transaction> transactions = new ArrayList<Transaction>();

                for (int i = 0; i < data.length(); i++) {
                    JSONObject o = data.getJSONObject(i);

                    Transaction obj = new Transaction();
                    obj.setId(o.getLong("id_transacao_vendedor"));
                    obj.setDate(o.getString("data"));
                    obj.setCommission(o.getString("percentual_comissao"));
                    obj.setBalance(o.getString("saldo_transacao"));
                    obj.setValue(o.getString("valor_real"));

                    String type = o.getString("tipo");
                    // Only recharge and canceled-recharge entries carry "valor_transacao", so the
                    // field is read just for those types; reading it for other types could throw.
                    if (Common.TYPE_TRANSACTION_RECHARGE.equals(type) || Common.TYPE_TRANSACTION_CANCELED.equals(type)) {
                        obj.setRechargeAmount(o.getString("valor_transacao"));
                    }
                    obj.setType(type);

                    transactions.add(obj);

                    dao.save(obj);
                }

                // Saved after all entries, for the same reason as in actionListRecharge.
                String ts = json.getString("ultima_atualizacao");
                Preferences.storeLastUpdateTransaction(context, ts);

                // The current balance returned with the statement is passed back as "item" next to
                // the list.
                message.getData().putString("item", json.getString("saldo"));
                message.getData().putParcelableArrayList("list", transactions);
            } catch (JSONException ex) {
                message.arg1 = 0;
                message.getData().putCharSequence("message", getString(R.string.wcv_error_wrong_format));
            } finally {
                dao.close();
            }
        }
        return message;
    }

    private Message actionUpdateBalance(Context context, Connection c) {
        Message message = request(context, URL + "financeiro/saldo_vendedor.php", c, getDefaultParameters(context), false, false);
        if (message != null && message.arg1 == 1) {
            try {
                JSONObject json = new JSONObject(getResponse(message));

                message.getData().putString("item", json.getString("saldo"));

            } catch (JSONException ex) {
                message.arg1 = 0;
                message.getData().putCharSequence("message", getString(R.string.wcv_error_wrong_format));
            }
        }
        return message;
    }

    private Message actionConsultUserCode(Context context, Connection c, String identity) {
        Map<String, String> params = getDefaultParameters(context);
        params.put("identidade", identity);

        Message message = request(context, URL + "usuario/checar_identidade.php", c, params, false, false);
        if (message != null && message.arg1 == 1) {
            try {
                JSONObject json = new JSONObject(getResponse(message));

                // Index 0 holds the customer name and index 1 the CPF; callers read them by
                // position.
                String[] user = new String[2];
                user[0] = json.getString("nome");
                user[1] = json.getString("cpf");

                message.getData().putStringArray("item", user);

            } catch (JSONException ex) {
                message.arg1 = 0;
                message.getData().putCharSequence("message", getString(R.string.wcv_error_wrong_format));
            }
        }
        return message;
    }


    private Message actionAuthenticate(Context context, Connection c, String cpf, String password) {
        // Uses the typed credentials instead of the stored ones. "item" carries the server's
        // integer "resp_senha" as is.
        Message message = request(context, URL + "usuario/valida_usuario.php", c, getDefaultParameters(context, cpf, password), false, false);
        if (message != null && message.arg1 == 1) {
            try {
                JSONObject json = new JSONObject(getResponse(message));

                message.getData().putInt("item", json.getInt("resp_senha"));

            } catch (JSONException ex) {
                message.arg1 = 0;
                message.getData().putCharSequence("message", getString(R.string.wcv_error_wrong_format));
            }
        }
        return message;
    }

    /**
     * Queries the local hotspot page directly, without request, the hash or code mapping, using
     * 1000 ms timeouts. The Message carries only arg1.
     */
    private Message actionCheckLocalInformation(Connection c) {
        Message message = Message.obtain();
        try {
            String data = c.request(System.getProperty("vendedor.hotspot_url", "http://hs.vendor-portal.example/consulta_chave.html"), 1000, 1000, null, false);
            // The reply is '@'-separated and field 0 is ignored. For example "x@srv@mac@ip" sets
            // server "srv", mac "mac" and ip "ip". Fewer than four fields throw an index
            // exception, which the catch below handles.
            String[] fields = data.split("[@]");

            Environment.server = fields[1];
            Environment.mac = fields[2];
            Environment.ip = fields[3];

            message.arg1 = 1;
        } catch (EOFException ex) {
            // Clearing Environment on any failure stops stale hotspot data from being added to
            // later requests.
            Environment.clear();
            return null;
        } catch (Exception ex) {
            Environment.clear();
            message.arg1 = 0;
            Log.e("VENDOR_APP", "Erro ao obter dados locais", ex);
        }
        return message;
    }

    private Message actionCheckBillPayment(Context context, Connection c) {
        Message message = request(context, URL + "usuario/lista_vendedor_paga_fatura.php", c, getDefaultParameters(context), false, false);
        if (message != null && message.arg1 == 1) {
            try {
                JSONObject json = new JSONObject(getResponse(message));

                // Only the first user entry is read; an empty array raises JSONException and
                // reports a wrong-format error.
                JSONObject u = json.getJSONArray("usuarios").getJSONObject(0);
                // Any value other than 1 means the seller cannot pay bills.
                boolean canPayBill = u.getInt("vendedor_fatura") == 1;

                message.getData().putBoolean("item", canPayBill);

            } catch (JSONException ex) {
                message.arg1 = 0;
                message.getData().putCharSequence("message", getString(R.string.wcv_error_wrong_format));
            }
        }
        return message;
    }

    private Message actionGetBill(Context context, Connection c, String cpf, String identity) {
        Map<String, String> params = getDefaultParameters(context);
        // Only a null identity falls back to the CPF, so an empty string is still sent as
        // "identidade". The CPF goes under "cpf_usuario", separate from the seller's own "cpf"
        // default parameter.
        if (identity != null) {
            params.put("identidade", identity);
        } else {
            params.put("cpf_usuario", cpf);
        }

        Message message = request(context, URL + "financeiro/lista_primeira_fatura_vencida_equipamento.php", c, params, false, false);
        if (message != null && message.arg1 == 1) {
            try {
                JSONObject json = new JSONObject(getResponse(message));

                Bill bill = new Bill();
                // Only the first bill in "fatura_equipamento" is returned.
                JSONObject f = json.getJSONArray("fatura_equipamento").getJSONObject(0);
                bill.setId(f.getLong("id_fatura"));
                bill.setPayerId(f.getLong("id_usuario"));
                bill.setPayerName(f.getString("nome_usuario"));
                bill.setDate(f.getString("data_fatura"));
                bill.setValue(f.getString("valor_fatura"));
                bill.setDescription(f.getString("descricao_equipamento"));

                message.getData().putParcelable("item", bill);

            } catch (JSONException ex) {
                message.arg1 = 0;
                message.getData().putCharSequence("message", getString(R.string.wcv_error_wrong_format));
            }
        }
        return message;
    }

    private Message actionPayBill(Context context, Connection c, long idBill, long idPayer) {
        Map<String, String> params = getDefaultParameters(context);
        params.put("id_fatura", String.valueOf(idBill));
        params.put("id_usuario_fatura", String.valueOf(idPayer));

        Message message = request(context, URL + "financeiro/inserir_pagamento_fatura_equipamento.php", c, params, false, false);
        if (message != null && message.arg1 == 1) {
            try {
                JSONObject json = new JSONObject(getResponse(message));

                // On success "item" holds the balance string from the reply.
                message.getData().putString("item", json.getString("saldo"));

            } catch (JSONException ex) {
                message.arg1 = 0;
                message.getData().putCharSequence("message", getString(R.string.wcv_error_wrong_format));
            }
        }
        return message;
    }

    private Message actionRequestCancelRecharge(Context context, Connection c, long idRecharge, String reason) {
        Map<String, String> params = getDefaultParameters(context);
        params.put("id_objeto_solicitacao", String.valueOf(idRecharge));
        params.put("categoria", "cancelar_recarga");
        if (!TextUtils.isEmpty(reason)) {
            params.put("motivo", reason);
        }

        Message message = request(context, URL + "configuracao/solicitacao.php", c, params, false, false);
        // Unlike the other actions, the reply is processed whether or not arg1 is 1, so contact
        // details are passed on even for a refused request.
        if (message != null) {
            ArrayList<Serializable> list = new ArrayList<Serializable>();
            // The list always starts with the recharge id. When the reply has both WhatsApp keys,
            // it also gets the message text at index 1 and the number at index 2.
            list.add(idRecharge);
            try {
                JSONObject json = new JSONObject(getResponse(message));

                if (json.has("mensagem_whatsapp") && json.has("whatsapp")) {
                    String text = json.getString("mensagem_whatsapp");
                    if (!TextUtils.isEmpty(reason)) {
                        // The user's reason is added after a blank line, so the prepared message
                        // already includes it.
                        text += "\n\n" + reason;
                    }
                    list.add(text);
                    list.add(json.getString("whatsapp"));
                }

            } catch (JSONException ex) {
                message.arg1 = 0;
                message.getData().putCharSequence("message", getString(R.string.wcv_error_wrong_format));
            }
            // The list is stored even after a parse error, so the caller always receives at least
            // the recharge id.
            message.getData().putSerializable("list", list);
        }
        return message;
    }
}
