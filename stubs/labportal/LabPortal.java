/*
 * The lab portal's stand-in: the real portal can't be had here, so this small HTTP server, on the
 * JDK alone, answers the app's two requests from a plain data file (labportal.tsv beside it), each
 * reply computed from the request and the file:
 *   POST /mobilepac/validatecode {"code":...}: errorCode 1 for an unknown code, errorCode 0 for a
 *     code whose results are released only by date range, else all the code's surveys ([] if none);
 *   POST /mobilepac/loginpac {"code":..., "yearFrom":..., "monthFrom":..., "dayFrom":..., "yearTo":...,
 *     "monthTo":..., "dayTo":...}: the code's surveys dated in the range, both ends included, or
 *     errorCode 2 when there are none.
 * Start: java stubs/labportal/LabPortal.java PORT [DATA_FILE]
 */
package labportal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class LabPortal {

    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"([^\"]*)\"|(-?\\d+))");

    // code -> P line: P, code, fname, mname, lname, "yes" when released only by date range
    private final Map<String, String[]> people = new HashMap<>();
    // code -> its R lines in file order: R, code, labName, date, iv_id, surveyName, tv_tv_id,
    // surveyResult, tv_dim, surveyMin, surveyMax, antib_id
    private final Map<String, List<String[]>> rows = new HashMap<>();

    public static void main(String[] args) throws IOException {
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/labportal/labportal.tsv");
        HttpServer server = start(Integer.parseInt(args[0]), data);
        System.out.println("Lab portal stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the stand-in on the loopback address; port 0 takes a free one. */
    public static HttpServer start(int port, Path data) throws IOException {
        LabPortal portal = new LabPortal();
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] cells = line.split("\t", -1);
            if (cells[0].equals("P")) {
                portal.people.put(cells[1], cells);
            } else if (cells[0].equals("R")) {
                portal.rows.computeIfAbsent(cells[1], code -> new ArrayList<>()).add(cells);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/mobilepac/validatecode", exchange -> portal.answer(exchange, false));
        server.createContext("/mobilepac/loginpac", exchange -> portal.answer(exchange, true));
        server.start();
        return server;
    }

    private void answer(HttpExchange exchange, boolean byRange) throws IOException {
        Map<String, String> request = new HashMap<>();
        Matcher field = FIELD.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        while (field.find()) {
            request.put(field.group(1), field.group(2) != null ? field.group(2) : field.group(3));
        }
        String reply;
        try {
            reply = byRange ? loginpac(request) : validatecode(request.get("code"));
        } catch (RuntimeException e) {
            // A missing or impossible date: the request itself is wrong.
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String validatecode(String code) {
        String[] person = people.get(code);
        if (person == null) {
            return errorCode(1);
        }
        return person[5].equals("yes") ? errorCode(0) : surveys(person, LocalDate.MIN, LocalDate.MAX);
    }

    private String loginpac(Map<String, String> request) {
        String[] person = people.get(request.get("code"));
        if (person == null) {
            return errorCode(1);
        }
        String reply = surveys(person, date(request, "From"), date(request, "To"));
        return reply.equals("[]") ? errorCode(2) : reply;
    }

    private static LocalDate date(Map<String, String> request, String end) {
        return LocalDate.of(Integer.parseInt(request.get("year" + end)),
                Integer.parseInt(request.get("month" + end)), Integer.parseInt(request.get("day" + end)));
    }

    private static String errorCode(int code) {
        return "{\"errorCode\":\"" + code + "\"}";
    }

    /** One inner array per survey (iv_id), in file order, of the surveys dated from..to. */
    private String surveys(String[] person, LocalDate from, LocalDate to) {
        Map<String, StringJoiner> surveys = new LinkedHashMap<>();
        for (String[] row : rows.getOrDefault(person[1], List.of())) {
            LocalDate date = LocalDate.parse(row[3]);
            if (date.isBefore(from) || date.isAfter(to)) {
                continue;
            }
            String json = "{\"fname\":" + text(person[2]) + ",\"mname\":" + text(person[3])
                    + ",\"lname\":" + text(person[4]) + ",\"labName\":" + text(row[2])
                    + ",\"date\":" + text(row[3]) + ",\"iv_id\":" + row[4]
                    + ",\"surveyName\":" + text(row[5]) + ",\"tv_tv_id\":" + row[6]
                    + ",\"surveyResult\":" + text(row[7]) + ",\"tv_dim\":" + text(row[8])
                    + ",\"surveyMin\":" + text(row[9]) + ",\"surveyMax\":" + text(row[10])
                    + ",\"antib_id\":" + row[11] + "}";
            surveys.computeIfAbsent(row[4], id -> new StringJoiner(",", "[", "]")).add(json);
        }
        return surveys.values().stream().map(String::valueOf).collect(Collectors.joining(",", "[", "]"));
    }

    /** A JSON string, or null for the data file's "null". */
    private static String text(String value) {
        return value.equals("null") ? "null" : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
