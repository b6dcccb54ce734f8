// Stand-in for the two servers that the app calls, which can't be had here: the partner log-in
// (POST /html/baemin/login_widget_cp.asp) and the widget's figures (GET /html/api/widget_coupang_t.asp?id=LICENCE).
// HTTPS on 127.0.0.1:443; accounts, partners and each licence's counts come from the data file, and every
// answer is computed from the request and that data.
// Usage: java stubs/StandInServer.java <keystore.p12> <password> <data.properties>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;
import java.util.stream.Collectors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    private static final Properties data = new Properties();

    record Answer(int status, String contentType, String body) {}

    public static void main(String[] args) throws Exception {
        try (Reader in = Files.newBufferedReader(Path.of(args[2]))) {
            data.load(in);
        }
        char[] password = args[1].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(args[0]))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/html/baemin/login_widget_cp.asp", exchange -> handle(exchange, StandInServer::login));
        server.createContext("/html/api/widget_coupang_t.asp", exchange -> handle(exchange, StandInServer::widget));
        server.start();
        System.out.println("stand-in server listening on 127.0.0.1:443");
    }

    private static void handle(HttpExchange exchange, Function<Map<String, String>, Answer> route) throws IOException {
        String params = "POST".equals(exchange.getRequestMethod())
                ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                : exchange.getRequestURI().getRawQuery();
        Answer answer = route.apply(decode(params));
        byte[] body = answer.body().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer.contentType() + "; charset=utf-8");
        exchange.sendResponseHeaders(answer.status(), body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> decode(String params) {
        Map<String, String> values = new HashMap<>();
        if (params == null) return values;
        for (String pair : params.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    /** Checks id and pw; one partner logs in, several ask for a choice unless license_id names one of them. */
    private static Answer login(Map<String, String> form) {
        String id = form.getOrDefault("id", "");
        String pw = form.getOrDefault("pw", "");
        if (pw.isEmpty() || !pw.equals(data.getProperty("account." + id + ".pw"))) {
            return fail("아이디 또는 비밀번호가 일치하지 않습니다");
        }
        List<String> licences = new ArrayList<>();
        for (String licence : data.getProperty("account." + id + ".licenses", "").split(",")) {
            if (!licence.isBlank()) licences.add(licence.trim());
        }
        String chosen = form.get("license_id");
        if (chosen != null) {
            return licences.contains(chosen) ? ok(chosen) : fail("이 계정의 협력사가 아닙니다");
        }
        if (licences.size() == 1) return ok(licences.get(0));
        String list = licences.stream().map(l -> "{" + partner(l) + "}").collect(Collectors.joining(","));
        return json("{\"result\":\"select\",\"list\":[" + list + "]}");
    }

    private static Answer ok(String licence) {
        return json("{\"result\":\"ok\"," + partner(licence) + "}");
    }

    private static Answer fail(String msg) {
        return json("{\"result\":\"fail\",\"msg\":" + quote(msg) + "}");
    }

    private static String partner(String licence) {
        return "\"license_id\":" + quote(licence)
                + ",\"partner_name\":" + quote(data.getProperty(licence + ".partner_name"))
                + ",\"partner_code\":" + quote(data.getProperty(licence + ".partner_code"));
    }

    /** The licence's figures: totals, today and week, and peakxml with the team's and the current peak's. */
    private static Answer widget(Map<String, String> query) {
        String licence = query.getOrDefault("id", "");
        if (data.getProperty(licence + ".partner_name") == null) {
            return new Answer(404, "text/plain", "등록되지 않은 라이선스입니다: " + licence);
        }
        int assigned = count(licence, "team.assigned");
        int processed = count(licence, "team.processed");
        int rejected = count(licence, "team.rejected");
        StringBuilder peakxml = new StringBuilder()
                .append(tag("실시간오늘의실적", percent("%.2f", processed, assigned)))
                .append(tag("실시간오늘의실적문구", "배정 " + assigned + "건 중 " + processed + "건 처리"))
                .append(tag("배정물량", assigned))
                .append(tag("처리물량", processed))
                .append(tag("총거절수", rejected))
                .append(tag("거절률", percent("%.1f", rejected, assigned)))
                .append(tag("수락전취소", count(licence, "team.cancel_before")))
                .append(tag("수락후취소", count(licence, "team.cancel_after")));
        String peak = data.getProperty(licence + ".peak.name");
        if (peak != null) {
            int target = count(licence, "peak.target");
            int done = count(licence, "peak.done");
            peakxml.append(tag("피크명", peak))
                    .append(tag("피크퍼센트", target == 0 ? 0 : done * 100 / target))
                    .append(tag("피크목표", target))
                    .append(tag("피크완료", done));
        }
        return json("{\"totalCalls\":" + count(licence, "total_calls")
                + period(licence, "today") + period(licence, "week")
                + ",\"peakxml\":" + quote(peakxml.toString()) + "}");
    }

    /** todayDone, todayRate (accepted share of the offered calls) and todayCancel (rejected and cancelled); same for week. */
    private static String period(String licence, String name) {
        int offered = count(licence, name + ".offered");
        int rejected = count(licence, name + ".rejected");
        return ",\"" + name + "Done\":" + count(licence, name + ".done")
                + ",\"" + name + "Rate\":" + quote(percent("%.1f", offered - rejected, offered))
                + ",\"" + name + "Cancel\":" + (rejected + count(licence, name + ".cancelled"));
    }

    private static int count(String licence, String key) {
        return Integer.parseInt(data.getProperty(licence + "." + key, "0").trim());
    }

    private static String percent(String format, int part, int whole) {
        return String.format(Locale.ROOT, format, whole == 0 ? 0.0 : part * 100.0 / whole);
    }

    private static String tag(String name, Object value) {
        return "<" + name + ">" + value + "</" + name + ">";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Answer json(String body) {
        return new Answer(200, "application/json", body);
    }
}
