// Stand-in for the Apps Script back end (a server that can't be had here): answers the Execution
// API's "run" call on 127.0.0.1, keeping forms and responses in memory.
package selrotor.developer.g_forms.host;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

/**
 * Unlike the Execution API, which Google serves over HTTPS and which runs script code it holds,
 * this answers plain HTTP on a free loopback port, accepts any bearer token, and maps each
 * function name onto Java methods that share one lock. Responses come only from addResponse, which
 * stands in for people submitting a form, and every form and response is lost when the process
 * ends.
 */
public class ScriptServer {
    private final HttpServer server;
    private final Gson gson = new Gson();
    // Most recently edited first.
    private final LinkedList<Form> forms = new LinkedList<>();
    private int nextId = 1;

    private static class Form {
        String id;
        boolean quiz;
        JsonArray structure;
        String edited;
        List<Response> responses = new ArrayList<>();
    }

    private static class Response {
        String email, time;
        Map<String, JsonElement> answers = new HashMap<>();
    }

    public static class ScriptError extends Exception {
        ScriptError(String message) {
            super(message);
        }
    }

    /** Listens on 127.0.0.1 at a free port. */
    public ScriptServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/scripts/", this::handle);
        server.start();
    }

    /** The root URL a Script client is pointed at. */
    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        int status = 200;
        JsonObject answer = new JsonObject();
        // Only the prefix is checked, so any text after "Bearer " passes, where the real API
        // answers 401 for a token it cannot verify.
        if (auth == null || !auth.startsWith("Bearer ")) {
            status = 401;
            JsonObject error = new JsonObject();
            error.addProperty("code", 401);
            error.addProperty("message", "Request is missing required authentication credential.");
            answer.add("error", error);
        } else {
            InputStream in = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            JsonObject request = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            String function = request.get("function").getAsString();
            JsonArray parameters = request.has("parameters") ? request.getAsJsonArray("parameters") : new JsonArray();
            answer.addProperty("done", true);
            try {
                JsonObject response = new JsonObject();
                response.add("result", run(function, parameters));
                answer.add("response", response);
            } catch (ScriptError e) {
                answer.add("error", scriptError(function, e.getMessage()));
            }
        }
        byte[] body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static JsonObject scriptError(String function, String message) {
        JsonObject element = new JsonObject();
        element.addProperty("function", function);
        element.addProperty("lineNumber", 1);
        JsonArray stack = new JsonArray();
        stack.add(element);
        JsonObject detail = new JsonObject();
        detail.addProperty("errorMessage", message);
        detail.addProperty("errorType", "ScriptError");
        detail.add("scriptStackTraceElements", stack);
        JsonArray details = new JsonArray();
        details.add(detail);
        JsonObject error = new JsonObject();
        error.addProperty("code", 3);
        error.addProperty("message", "ScriptError");
        error.add("details", details);
        return error;
    }

    private synchronized JsonElement run(String function, JsonArray parameters) throws ScriptError {
        switch (function) {
            case "getForms":
                return getForms();
            case "deleteForm":
                forms.remove(form(parameters.get(0).getAsString()));
                return gson.toJsonTree(true);
            case "getFormStructure":
                return form(parameters.get(0).getAsString()).structure.deepCopy();
            case "makeForm":
                return gson.toJsonTree(makeForm(parameters.get(0).getAsString(), parameters.get(1).getAsString()));
            case "getResp":
                return getResp(form(parameters.get(0).getAsString()));
            default:
                throw new ScriptError("Script function not found: " + function);
        }
    }

    private Form form(String id) throws ScriptError {
        for (Form form : forms) {
            if (form.id.equals(id)) {
                return form;
            }
        }
        throw new ScriptError("No item with the given ID could be found: " + id);
    }

    private String link(Form form) {
        return rootUrl() + "forms/d/" + form.id + "/viewform";
    }

    private JsonArray getForms() {
        JsonArray list = new JsonArray();
        for (Form form : forms) {
            JsonArray row = new JsonArray();
            row.add(form.id);
            row.add(form.structure.get(0).getAsJsonObject().get("name").getAsString());
            row.add(form.edited);
            row.add(form.quiz);
            row.add(thumbnail(form));
            list.add(row);
        }
        return list;
    }

    /**
     * Creates ("new:") or replaces a form from the array a designer built. The quiz designer's
     * header has no "edit" setting. New questions get ids; given ids are kept.
     */
    public synchronized String makeForm(String id, String structure) throws ScriptError {
        Form form;
        if (id.equals("new:")) {
            form = new Form();
            form.id = "form" + nextId++;
        } else {
            form = form(id);
            forms.remove(form);
        }
        form.structure = JsonParser.parseString(structure).getAsJsonArray();
        JsonObject header = form.structure.get(0).getAsJsonObject();
        form.quiz = !header.has("edit");
        header.addProperty("preview", link(form));
        for (int i = 1; i < form.structure.size(); i++) {
            JsonObject question = form.structure.get(i).getAsJsonObject();
            if (!question.has("id") || question.get("id").isJsonNull()) {
                question.addProperty("id", "q" + nextId++);
            }
        }
        form.edited = new SimpleDateFormat("d MMM yyyy, HH:mm", Locale.US).format(new Date());
        forms.addFirst(form);
        return link(form);
    }

    /**
     * Records a response, one answer per question in order: "" when unanswered, a string, a list
     * of strings, or for a Checkbox Grid a list per row of lists or "".
     */
    public synchronized void addResponse(String formId, String email, Object... answers) throws Exception {
        Form form = form(formId);
        Response response = new Response();
        response.email = email;
        response.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        for (int i = 0; i < answers.length; i++) {
            String questionId = form.structure.get(i + 1).getAsJsonObject().get("id").getAsString();
            response.answers.put(questionId, gson.toJsonTree(answers[i]));
        }
        form.responses.add(response);
    }

    private JsonArray getResp(Form form) {
        JsonObject header = form.structure.get(0).getAsJsonObject();
        JsonArray table = new JsonArray();
        JsonArray first = new JsonArray();
        first.add(link(form));
        first.add(header.get("name"));
        table.add(first);
        JsonArray questions = new JsonArray();
        for (int i = 1; i < form.structure.size(); i++) {
            JsonObject question = form.structure.get(i).getAsJsonObject();
            questions.add(question.get("title"));
            questions.add(question.get("type"));
            questions.add(input(question));
        }
        table.add(questions);
        for (Response response : form.responses) {
            JsonArray row = new JsonArray();
            for (int i = 1; i < form.structure.size(); i++) {
                JsonObject question = form.structure.get(i).getAsJsonObject();
                JsonElement answer = response.answers.get(question.get("id").getAsString());
                JsonArray cell = new JsonArray();
                cell.add(answer == null ? gson.toJsonTree("") : answer);
                cell.add(form.quiz ? marks(question, answer) : 0);
                row.add(cell);
            }
            row.add(response.email);
            row.add(response.time);
            table.add(row);
        }
        return table;
    }

    private static JsonObject input(JsonObject question) {
        JsonObject typedata = question.has("typedata") ? question.getAsJsonObject("typedata") : new JsonObject();
        JsonObject input = new JsonObject();
        switch (question.get("type").getAsString()) {
            case "Multiple Choice":
            case "Checkboxes":
                input.add("cols", typedata.get("cols"));
                input.addProperty("other", typedata.has("other") && typedata.get("other").getAsBoolean());
                break;
            case "Dropdown":
                input.add("cols", typedata.get("cols"));
                break;
            case "Linear Scale":
                input.add("low", typedata.get("lowerbound"));
                input.add("high", typedata.get("upperbound"));
                break;
            case "Multiple Choice Grid":
            case "Checkbox Grid":
                input.add("rows", typedata.get("rows"));
                input.add("cols", typedata.get("cols"));
                break;
        }
        return input;
    }

    /** A quiz question's points when the answer matches its key (Checkboxes: the exact set), else 0. */
    private static int marks(JsonObject question, JsonElement answer) {
        JsonObject typedata = question.getAsJsonObject("typedata");
        if (answer == null || typedata == null || !typedata.has("ans")) {
            return 0;
        }
        HashSet<String> key = new HashSet<>();
        JsonArray cols = typedata.getAsJsonArray("cols");
        for (int i = 0; i < cols.size(); i++) {
            if (typedata.getAsJsonArray("ans").get(i).getAsBoolean()) {
                key.add(cols.get(i).getAsString());
            }
        }
        HashSet<String> given = new HashSet<>();
        if (answer.isJsonArray()) {
            for (JsonElement choice : answer.getAsJsonArray()) {
                given.add(choice.getAsString());
            }
        } else {
            given.add(answer.getAsString());
        }
        return given.equals(key) ? typedata.get("points").getAsInt() : 0;
    }

    /** A preview of the form: a header bar (purple for quizzes) and one bar per question. */
    private static String thumbnail(Form form) {
        // Drawn here rather than taken from the form itself: a 160x120 PNG with a coloured header
        // bar and one grey bar per question, at most eight, four pixels wide per title letter
        // within 10 to 144, so a 20-letter title gives an 80-pixel bar.
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 160, 120);
        g.setColor(form.quiz ? new Color(103, 58, 183) : new Color(63, 81, 181));
        g.fillRect(0, 0, 160, 20);
        g.setColor(Color.GRAY);
        for (int i = 1; i < form.structure.size() && i < 9; i++) {
            int length = form.structure.get(i).getAsJsonObject().get("title").getAsString().length();
            g.fillRect(8, 16 + i * 11, Math.max(10, Math.min(144, length * 4)), 6);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }
}
