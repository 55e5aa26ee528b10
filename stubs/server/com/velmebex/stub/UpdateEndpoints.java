// Stand-in for the app-distribution service that the update check calls (its API under /apiv2/app/: check,
// builds, install), which can't be reached here; in develop mode BaseURL's "update" host points at this server.
// It keeps the builds of each app it knows (by app key), newest last, and the lowest version each app still
// supports: a check answers the newest build and whether the version the app sent must update, builds lists them
// newest first, install serves a build's package. As that service does, an answer carries code 0 (the app takes any
// code but 1 as the service's answer); a bad request is refused with a non-2xx reply and the envelope.
package com.velmebex.stub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UpdateEndpoints implements CourierServer.Endpoints {
    static final String PREFIX = "/apiv2/app/";
    /** The courier app's key (its manifest's pgyer.app_key meta-data) and package. */
    public static final String COURIER_APP_KEY = "stand-in";
    static final String COURIER_PACKAGE = "com.velmebex.express.courier";

    /** One uploaded build of an app. */
    public static final class Build {
        public final String key;
        public final String name;
        public final String packageName;
        public final String version;
        public final int buildNo;
        public final String description;
        public final String created;

        Build(String key, String name, String packageName, String version, int buildNo, String description, String created) {
            this.key = key;
            this.name = name;
            this.packageName = packageName;
            this.version = version;
            this.buildNo = buildNo;
            this.description = description;
            this.created = created;
        }
    }

    final Map<String, List<Build>> builds = new ConcurrentHashMap<>();
    /** The lowest version of each app that may stay in use; an older one must update. */
    public final Map<String, String> minimumVersion = new ConcurrentHashMap<>();

    public UpdateEndpoints() {
        publish(COURIER_APP_KEY, "Courier", COURIER_PACKAGE, "4.4.7", "Faster task list");
        publish(COURIER_APP_KEY, "Courier", COURIER_PACKAGE, "4.4.8", "Delivery order on the Task tab");
        publish(COURIER_APP_KEY, "Courier", COURIER_PACKAGE, "4.4.9", "Printing fixes");
        minimumVersion.put(COURIER_APP_KEY, "4.4.0");
    }

    public static UpdateEndpoints of(CourierServer server) {
        for (CourierServer.Endpoints part : server.parts) {
            if (part instanceof UpdateEndpoints) return (UpdateEndpoints) part;
        }
        throw new IllegalStateException("no update part");
    }

    /** A new build of an app is uploaded: the next build number, a key of its own. */
    public synchronized Build publish(String appKey, String name, String packageName, String version, String description) {
        List<Build> list = builds.computeIfAbsent(appKey, k -> new ArrayList<>());
        int no = list.isEmpty() ? 1 : list.get(list.size() - 1).buildNo + 1;
        Build b = new Build(appKey + "-" + no, name, packageName, version, no, description,
                LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        list.add(b);
        return b;
    }

    /** The package file of a build (an archive naming the app and its version). */
    public static byte[] apk(String packageName, String label) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            ZipEntry entry = new ZipEntry("package.txt");
            entry.setTime(0);
            zip.putNextEntry(entry);
            zip.write(("package=" + packageName + "\nlabel=" + label + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    public byte[] packageOf(Build b) {
        return apk(b.packageName, b.version);
    }

    @Override
    public Object handle(CourierServer server, String method, String path, Map<String, String> query, JsonObject json,
            String body, Map<String, String> headers) {
        if (!path.startsWith(PREFIX)) return null;
        String p = path.substring(PREFIX.length());
        Map<String, String> form = method.equals("POST") ? CourierServer.query(body) : query;
        List<Build> list = builds.get(form.getOrDefault("appKey", ""));
        if (form.getOrDefault("_api_key", "").isEmpty()) return refuse(1001, "_api_key is required");
        if (list == null || list.isEmpty()) return refuse(1002, "App not found");
        switch (method + " " + p) {
            case "POST check":
                return check(server, form, list);
            case "POST builds":
                return buildList(list);
            case "GET install":
                for (Build b : list) {
                    if (b.key.equals(form.get("buildKey"))) return packageOf(b);
                }
                return refuse(1216, "Build not found");
            default:
                return refuse(1000, "unknown path " + path);
        }
    }

    Object check(CourierServer server, Map<String, String> form, List<Build> list) {
        String version = form.getOrDefault("buildVersion", "");
        if (!version.matches("\\d+(\\.\\d+)*")) return refuse(1001, "buildVersion is not a version");
        Build newest = list.get(list.size() - 1);
        String minimum = minimumVersion.getOrDefault(form.get("appKey"), "0");
        String minimumNo = "";
        for (Build b : list) {
            if (b.version.equals(minimum)) minimumNo = String.valueOf(b.buildNo);
        }
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("buildBuildVersion", newest.buildNo);
        d.put("forceUpdateVersion", minimum);
        d.put("forceUpdateVersionNo", minimumNo);
        d.put("needForceUpdate", compare(version, minimum) < 0);
        d.put("downloadURL", server.host() + PREFIX + "install?_api_key=" + form.get("_api_key") + "&appKey="
                + form.get("appKey") + "&buildKey=" + newest.key);
        d.put("buildHaveNewVersion", compare(version, newest.version) < 0);
        d.put("buildVersion", newest.version);
        d.put("buildVersionNo", String.valueOf(newest.buildNo));
        d.put("buildUpdateDescription", newest.description);
        return answer(d);
    }

    Object buildList(List<Build> list) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = list.size() - 1; i >= 0; i--) {
            Build b = list.get(i);
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("buildKey", b.key);
            r.put("buildType", "2");
            r.put("buildFileSize", packageOf(b).length);
            r.put("buildName", b.name);
            r.put("buildVersion", b.version);
            r.put("buildVersionNo", String.valueOf(b.buildNo));
            r.put("buildCreated", b.created);
            r.put("buildBuildVersion", b.buildNo);
            r.put("buildUpdateDescription", b.description);
            rows.add(r);
        }
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("list", rows);
        d.put("count", rows.size());
        d.put("currentPage", 1);
        d.put("pageCount", 1);
        return answer(d);
    }

    /** Versions compared number by number: 4.4.10 is newer than 4.4.9. */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    /** The service's good answer, code 0; as a JSON tree it goes out with 200 (CourierServer sends 400 for a map whose code isn't 1). */
    private static Object answer(Object data) {
        return new Gson().toJsonTree(CourierServer.envelope(0, "", data));
    }

    private static Object refuse(int code, String message) {
        return CourierServer.envelope(code, message, null);
    }
}
