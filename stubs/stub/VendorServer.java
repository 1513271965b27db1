/*
 * Stand-in for the vendor web service and the hotspot's key page, which can't be had here.
 * A small working server (JDK HttpServer only) that answers exactly the paths WCWebService calls,
 * GET with query parameters, computing each answer from the request and its in-memory state,
 * seeded from stubs/seed.txt. Start it by itself with:
 *     java stubs/stub/VendorServer.java [port] [seed file]
 * and point the app at it with -Dvendedor.web_service_url=http://127.0.0.1:PORT/web_service/
 * and -Dvendedor.hotspot_url=http://127.0.0.1:PORT/consulta_chave.html
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class VendorServer {

    /** The literal the app mixes into each request's hash. */
    private static final String SECRET = "<SECRET_KEY>";
    private static final String BASE = "/web_service/";

    private static class Client {
        String id, cpf, code, name;
    }

    private static class Plan {
        long id;
        BigDecimal value;
        String name;
    }

    private static class Bill {
        long id;
        Client client;
        String date, description;
        BigDecimal value;
        boolean paid;
    }

    private static class Recharge {
        long id, version, validUntil;
        Client client;
        Plan plan;
        String date;
        int status = 2;
    }

    private static class Entry {
        long id, version;
        String date, type, commission;
        BigDecimal value, balance, rechargeValue;
    }

    private final HttpServer server;
    /** Milliseconds this server's clock runs ahead of the machine's. */
    public volatile long clockOffset;

    private String vendorCpf, vendorPassword, commission;
    private boolean vendorPaysBills;
    private BigDecimal balance = BigDecimal.ZERO.setScale(2);
    private final Map<String, Client> clients = new LinkedHashMap<>();
    private final Map<Long, Plan> plans = new LinkedHashMap<>();
    private final Map<Long, Bill> bills = new LinkedHashMap<>();
    private final Map<Long, Recharge> recharges = new LinkedHashMap<>();
    private final List<Entry> entries = new ArrayList<>();
    private final Map<String, String> settings = new HashMap<>();
    /** Grows with each change; lists answer the rows changed after the caller's ultima_atualizacao. */
    private long version;
    private long nextRechargeId = 1000;

    public VendorServer(int port, Path seed) throws IOException, ParseException {
        for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                seed(line.split("\\|"));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    private void seed(String[] f) throws ParseException {
        switch (f[0]) {
            case "vendor":
                vendorCpf = f[1];
                vendorPassword = f[2];
                commission = f[4];
                vendorPaysBills = "1".equals(f[5]);
                break;
            case "client":
                Client c = new Client();
                c.id = f[1];
                c.cpf = f[2];
                c.code = f[3];
                c.name = f[4];
                clients.put(c.id, c);
                break;
            case "plan":
                Plan p = new Plan();
                p.id = Long.parseLong(f[1]);
                p.value = new BigDecimal(f[2]);
                p.name = f[3];
                plans.put(p.id, p);
                break;
            case "bill":
                Bill b = new Bill();
                b.id = Long.parseLong(f[1]);
                b.client = clients.get(f[2]);
                b.date = f[3];
                b.value = new BigDecimal(f[4]);
                b.description = f[5];
                bills.put(b.id, b);
                break;
            case "deposit":
                addEntry(f[1], "pagamento", new BigDecimal(f[2]), null);
                break;
            case "recharge":
                Recharge r = new Recharge();
                r.id = Long.parseLong(f[1]);
                r.client = clients.get(f[2]);
                r.plan = plans.get(Long.parseLong(f[3]));
                r.date = f[4];
                r.validUntil = parse(f[4]).getTime() + cancelWindow();
                r.version = ++version;
                recharges.put(r.id, r);
                break;
            case "setting":
                settings.put(f[1], f[2]);
                break;
        }
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String webServiceUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE;
    }

    public String hotspotUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/consulta_chave.html";
    }

    public synchronized String getBalance() {
        return balance.toPlainString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        String body;
        synchronized (this) {
            body = route(exchange.getRequestURI().getPath(), q, exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        byte[] bytes = body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
        exchange.sendResponseHeaders(body != null ? 200 : 404, bytes.length > 0 ? bytes.length : -1);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private String route(String path, Map<String, String> q, String ip) {
        if (path.equals("/consulta_chave.html")) {
            // key@server@mac@ip of the caller, the mac as the hotspot would list it for that ip
            byte[] a = ipBytes(ip);
            String mac = String.format("02:00:%02x:%02x:%02x:%02x", a[0], a[1], a[2], a[3]);
            return UUID.randomUUID().toString().replace("-", "") + "@" + settings.get("hotspot") + "@" + mac + "@" + ip;
        }
        if (path.equals(BASE + "timestamp.php")) {
            return format(now(), "yyyy-MM-dd HH:mm");
        }
        if (!path.startsWith(BASE)) {
            return null;
        }
        if (!hashMatches(q)) {
            return answer(70, "Horário do aparelho fora de sincronia com o servidor.");
        }
        if (!vendorCpf.equals(q.get("cpf"))) {
            return answer(80, "Vendedor não autorizado.");
        }
        if (path.equals(BASE + "usuario/valida_usuario.php")) {
            boolean ok = vendorPassword.equals(q.get("senha"));
            return answer(2, ok ? "Bem-vindo!" : "Senha incorreta.", "resp_senha", ok ? 1 : 0);
        }
        if (!vendorPassword.equals(q.get("senha"))) {
            return answer(80, "Vendedor não autorizado.");
        }
        switch (path.substring(BASE.length())) {
            case "financeiro/saldo_vendedor.php":
                return answer(2, "Saldo consultado.", "saldo", balance.toPlainString());
            case "plano/lista_plano.php":
                List<StringBuilder> planList = new ArrayList<>();
                for (Plan p : plans.values()) {
                    planList.add(obj("id_plano", p.id, "nome_plano", p.name, "valor_plano", p.value.toPlainString()));
                }
                return answer(2, "Planos listados.", "plano", arr(planList));
            case "usuario/lista_vendedor_paga_fatura.php":
                return answer(2, "Permissão consultada.", "usuarios", arr(Arrays.asList(obj("vendedor_fatura", vendorPaysBills ? 1 : 0))));
            case "usuario/checar_identidade.php":
                Client c = findClient(q.get("identidade"), null);
                if (c == null) {
                    return answer(0, "Cliente não encontrado para o código informado.");
                }
                return answer(2, "Cliente encontrado.", "nome", c.name, "cpf", "***." + c.cpf.substring(3, 6) + "." + c.cpf.substring(6, 9) + "-**");
            case "recarga/inserir_recarga.php":
                return recharge(q);
            case "recarga/lista_recargas_vendidas.php":
                long since = since(q);
                List<StringBuilder> rechargeList = new ArrayList<>();
                for (Recharge r : recharges.values()) {
                    if (r.version > since) {
                        rechargeList.add(obj(rechargeFields(r)));
                    }
                }
                return answer(2, "Recargas listadas.", "recargas", arr(rechargeList), "ultima_atualizacao", String.valueOf(version));
            case "recarga/cancelar_recarga.php":
                return cancel(q);
            case "financeiro/lista_extrato.php":
                long from = since(q);
                List<StringBuilder> entryList = new ArrayList<>();
                for (Entry e : entries) {
                    if (e.version > from) {
                        entryList.add(0, obj("id_transacao_vendedor", e.id, "data", e.date, "percentual_comissao", e.commission,
                                "saldo_transacao", e.balance.toPlainString(), "valor_real", e.value.toPlainString(), "tipo", e.type,
                                "valor_transacao", e.rechargeValue != null ? e.rechargeValue.toPlainString() : e.value.abs().toPlainString()));
                    }
                }
                return answer(2, "Extrato listado.", "extrato", arr(entryList), "saldo", balance.toPlainString(),
                        "ultima_atualizacao", String.valueOf(version));
            case "financeiro/lista_primeira_fatura_vencida_equipamento.php":
                Client payer = findClient(q.get("identidade"), q.get("cpf_usuario"));
                if (payer == null) {
                    return answer(0, "Cliente não encontrado.");
                }
                String today = format(now(), "yyyy-MM-dd");
                for (Bill b : bills.values()) {
                    if (b.client == payer && !b.paid && b.date.compareTo(today) < 0) {
                        return answer(2, "Fatura encontrada.", "fatura_equipamento", arr(Arrays.asList(obj("id_fatura", b.id,
                                "id_usuario", Long.parseLong(payer.id), "nome_usuario", payer.name, "data_fatura", b.date,
                                "valor_fatura", b.value.toPlainString(), "descricao_equipamento", b.description))));
                    }
                }
                return answer(0, "O cliente não tem fatura vencida.");
            case "financeiro/inserir_pagamento_fatura_equipamento.php":
                return payBill(q);
            case "configuracao/solicitacao.php":
                Recharge asked = recharges.get(parseId(q.get("id_objeto_solicitacao")));
                if (!"cancelar_recarga".equals(q.get("categoria")) || asked == null) {
                    return answer(0, "Recarga não encontrada.");
                }
                return answer(2, "Solicitação registrada.", "whatsapp", settings.get("whatsapp"),
                        "mensagem_whatsapp", "Solicito o cancelamento da recarga " + asked.id + " de " + asked.client.name + ".");
            default:
                return null;
        }
    }

    private String recharge(Map<String, String> q) {
        Client c = findClient(q.get("identidade"), q.get("cpf_cliente"));
        Plan p = plans.get(parseId(q.get("id_plano")));
        if (c == null) {
            return answer(0, "Cliente não encontrado.");
        }
        if (p == null) {
            return answer(0, "Plano não encontrado.");
        }
        if (balance.compareTo(p.value) < 0) {
            return answer(0, "Saldo insuficiente.");
        }
        Date now = now();
        Recharge r = new Recharge();
        r.id = nextRechargeId++;
        r.client = c;
        r.plan = p;
        r.date = format(now, "yyyy-MM-dd HH:mm:ss");
        r.validUntil = now.getTime() + cancelWindow();
        r.version = ++version;
        recharges.put(r.id, r);
        addEntry(r.date, "recarga", p.value.negate(), p.value);
        return answer(2, "Recarga realizada.", rechargeFields(r));
    }

    private String cancel(Map<String, String> q) {
        Recharge r = recharges.get(parseId(q.get("id_recarga")));
        if (r == null) {
            return answer(0, "Recarga não encontrada.");
        }
        if (r.status == 4) {
            return answer(0, "Esta recarga já foi cancelada.");
        }
        if (now().getTime() > r.validUntil) {
            return answer(0, "O prazo para cancelar esta recarga terminou.");
        }
        r.status = 4;
        r.version = ++version;
        addEntry(format(now(), "yyyy-MM-dd HH:mm:ss"), "recarga_cancelada", r.plan.value, r.plan.value);
        return answer(2, "Recarga cancelada.");
    }

    private String payBill(Map<String, String> q) {
        Bill b = bills.get(parseId(q.get("id_fatura")));
        if (b == null || b.paid || !b.client.id.equals(q.get("id_usuario_fatura"))) {
            return answer(0, "Fatura não encontrada.");
        }
        if (!vendorPaysBills) {
            return answer(0, "Vendedor não habilitado a pagar faturas.");
        }
        if (balance.compareTo(b.value) < 0) {
            return answer(0, "Saldo insuficiente.");
        }
        b.paid = true;
        addEntry(format(now(), "yyyy-MM-dd HH:mm:ss"), "fatura", b.value.negate(), null);
        return answer(2, "Fatura paga.", "saldo", balance.toPlainString());
    }

    private void addEntry(String date, String type, BigDecimal value, BigDecimal rechargeValue) {
        balance = balance.add(value);
        Entry e = new Entry();
        e.id = entries.size() + 1;
        e.version = ++version;
        e.date = date;
        e.type = type;
        e.commission = commission;
        e.value = value;
        e.balance = balance;
        e.rechargeValue = rechargeValue;
        entries.add(e);
    }

    private Object[] rechargeFields(Recharge r) {
        return new Object[]{"id_recarga", r.id, "data_recarga", r.date, "status_recarga", r.status,
                "nome_cliente", r.client.name, "valor_plano", r.plan.value.toPlainString(), "nome_plano", r.plan.name,
                "data_validade", format(new Date(r.validUntil), "yyyy-MM-dd HH:mm:ss")};
    }

    private Client findClient(String code, String cpf) {
        for (Client c : clients.values()) {
            if (code != null ? code.equals(c.code) : c.cpf.equals(cpf)) {
                return c;
            }
        }
        return null;
    }

    /** The hash of this minute or of the one before (a request may cross the minute). */
    private boolean hashMatches(Map<String, String> q) {
        for (int minutes = 0; minutes <= 1; minutes++) {
            String time = format(new Date(now().getTime() - minutes * 60000L), "yyyy-MM-dd HH:mm");
            if (sha1Hex(time + q.get("id_dispositivo") + SECRET).equals(q.get("hash"))) {
                return true;
            }
        }
        return false;
    }

    private long cancelWindow() {
        return Long.parseLong(settings.getOrDefault("cancel_window", "30")) * 60000L;
    }

    private static long since(Map<String, String> q) {
        String value = q.get("ultima_atualizacao");
        return value != null ? Long.parseLong(value) : 0;
    }

    private static long parseId(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    private Date now() {
        return new Date(System.currentTimeMillis() + clockOffset);
    }

    private static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    private static Date parse(String date) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date);
    }

    private static byte[] ipBytes(String ip) {
        try {
            return InetAddress.getByName(ip).getAddress();
        } catch (IOException ex) {
            return new byte[4];
        }
    }

    private static String sha1Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    // JSON: values are numbers, strings, or already written JSON (StringBuilder)
    private static String answer(int cod, String msg, Object... fields) {
        Object[] all = new Object[fields.length + 4];
        all[0] = "cod";
        all[1] = cod;
        all[2] = "msg";
        all[3] = msg;
        System.arraycopy(fields, 0, all, 4, fields.length);
        return obj(all).toString();
    }

    private static StringBuilder obj(Object... fields) {
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < fields.length; i += 2) {
            json.append(i > 0 ? "," : "").append(quote((String) fields[i])).append(':');
            Object value = fields[i + 1];
            json.append(value instanceof String ? quote((String) value) : value);
        }
        return json.append('}');
    }

    private static StringBuilder arr(List<StringBuilder> items) {
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < items.size(); i++) {
            json.append(i > 0 ? "," : "").append(items.get(i));
        }
        return json.append(']');
    }

    private static String quote(String text) {
        StringBuilder json = new StringBuilder("\"");
        for (char ch : text.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                json.append('\\').append(ch);
            } else if (ch < 0x20) {
                json.append(String.format("\\u%04x", (int) ch));
            } else {
                json.append(ch);
            }
        }
        return json.append('"').toString();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path seed = Paths.get(args.length > 1 ? args[1] : "stubs/seed.txt");
        VendorServer server = new VendorServer(port, seed);
        server.start();
        System.out.println("Vendor server: " + server.webServiceUrl());
        System.out.println("Hotspot key page: " + server.hotspotUrl());
    }
}
