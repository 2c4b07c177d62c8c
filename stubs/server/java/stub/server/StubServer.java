/*
 * Each exchange is decoded into a Request (query pairs, then either a multipart body or a JSON
 * body), paths under /files/ are answered straight from disk, and every other path is routed while
 * holding the server's lock. After routing, a non-GET request saves the whole state map by writing
 * a temporary file and moving it over state.json. Handlers keep their tables and row lists inside
 * that one map and tie rows to a user through the "@owner" key, which is found from the login
 * token. Refusals and other exceptions become result objects.
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the app's HTTP server: the account, room, participant, style, picture, label,
 * device-group, sort-order, version and statistics endpoints the app calls (ref/server.md part
 * 1), with the state kept in memory and saved to state.json in the state directory.
 *
 * Listens on 127.0.0.1: https 5678 (all *.example:5678 hosts), https 6001 (the binding login)
 * and plain http 2000 (telemetry). Every API reply is HTTP 200 with a JSON object whose
 * result_code is 200 on success. No SMS is sent: the issued codes are kept and can be read back
 * with GET /stub/sms?phone=P (stand-in only, like /stub/state and /stub/version).
 *
 * Arguments: stateDir keystore.p12 storePassword
 */
@SuppressWarnings("unchecked")
public class StubServer implements HttpHandler {
    static final String PICTURE_BASE = "https://pictures.example:5678/files/";
    private final File stateFile;
    private final File filesDir;
    private Map<String, Object> state;
    private final SecureRandom random = new SecureRandom();

    /** A refused request: becomes {"result_code":code,"result_msg":message}. */
    static final class Refusal extends RuntimeException {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One request as the handlers see it. */
    static final class Request {
        String path;
        Map<String, String> query = new LinkedHashMap<>();
        Map<String, Object> body = new LinkedHashMap<>();
        Map<String, Uploads.Part> parts = new LinkedHashMap<>();
    }

    StubServer(File stateDir) throws IOException {
        stateFile = new File(stateDir, "state.json");
        filesDir = new File(stateDir, "files");
        if (!filesDir.isDirectory() && !filesDir.mkdirs())
            throw new IOException("cannot make " + filesDir);
        state = stateFile.exists()
                ? (Map<String, Object>) Json.parse(new String(Files.readAllBytes(stateFile.toPath()), StandardCharsets.UTF_8))
                : new LinkedHashMap<String, Object>();
    }

    public static void main(String[] args) throws Exception {
        File stateDir = new File(args.length > 0 ? args[0] : "target/stub-server/state");
        char[] password = (args.length > 2 ? args[2] : "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args.length > 1 ? args[1] : "target/stub-server/keystore.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        StubServer handler = new StubServer(stateDir);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        for (int port : new int[]{5678, 6001}) {
            HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, port), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", handler);
            https.setExecutor(Executors.newCachedThreadPool());
            https.start();
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 2000), 0);
        http.createContext("/", handler);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        System.out.println("ready");
        System.out.flush();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Object reply;
        try {
            byte[] raw = Uploads.readAll(exchange.getRequestBody());
            Request request = new Request();
            request.path = exchange.getRequestURI().getPath();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null)
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0)
                        request.query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("multipart/form-data"))
                request.parts = Uploads.multipart(contentType, raw);
            else if (raw.length > 0 && !"GET".equals(exchange.getRequestMethod()))
                request.body = (Map<String, Object>) Json.parse(new String(raw, StandardCharsets.UTF_8));
            if (request.path.startsWith("/files/")) {
                sendFile(exchange, request.path.substring("/files/".length()));
                return;
            }
            synchronized (this) {
                reply = route(request);
                if (!"GET".equals(exchange.getRequestMethod()))
                    save();
            }
        } catch (Refusal refusal) {
            reply = result(refusal.code, refusal.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            reply = result(400, "bad request: " + e);
        }
        byte[] bytes = Json.write(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void sendFile(HttpExchange exchange, String id) throws IOException {
        File file = new File(filesDir, id);
        Map<String, Object> picture;
        synchronized (this) {
            picture = find("pictures", "id", id, null);
        }
        if (picture == null || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", "image/" + picture.get("type"));
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object route(Request r) throws Exception {
        switch (r.path) {
            case "/user/login": return login(r);
            case "/user/register/verification": return issueCode(r, true);
            case "/user/forget/verification": return issueCode(r, false);
            case "/user/register": return register(r);
            case "/user/forget": return resetPassword(r);
            case "/user/passwd": return changePassword(r);
            case "/user/security": return changeProfile(r);
            case "/room/query": return queryRooms(r);
            case "/room/add": return addRoom(r);
            case "/room/remove": return removeRoom(r);
            case "/participant/query": return queryParticipants(r);
            case "/participant/add": return addParticipant(r);
            case "/participant/update": return updateParticipant(r);
            case "/participant/remove": return removeParticipant(r);
            case "/participant/app/update": return orderParticipants(r);
            case "/participant/upload": return uploadParticipants(r);
            case "/esl/name/list": return listEslNames(r);
            case "/esl/rename": return renameEsl(r);
            case "/esl/unbind": return checkUnbind(r);
            case "/esl/query/all": return querySort(r);
            case "/esl/upload/all": return saveSort(r);
            case "/esl/group/query": return queryDeviceGroups(r);
            case "/esl/group/create": return createDeviceGroup(r);
            case "/esl/group/rename": return renameDeviceGroup(r);
            case "/esl/group/remove": return removeDeviceGroup(r);
            case "/esl/upload": return setGroupMembers(r);
            case "/esl/query": return queryGroupMembers(r);
            case "/style/query": return queryStyles(r);
            case "/style/save": return saveStyle(r);
            case "/style/remove": return removeStyle(r);
            case "/picture/query": return queryPictures(r);
            case "/picture/upload": return uploadPicture(r);
            case "/picture/remove": return removePicture(r);
            case "/version/latest": owner(r); return result(200, version());
            case "/statistics/record": return recordStatistics(r);
            case "/stub/sms": return result(200, code(r.query.get("phone")));
            case "/stub/state": return result(200, state);
            case "/stub/version": state.put("version", r.body); return result(200, "version set");
            default: throw new Refusal(404, "no such endpoint: " + r.path);
        }
    }

    // ---- users ----

    private Object login(Request r) {
        Map<String, Object> user = (Map<String, Object>) users().get(str(r.body.get("user")));
        if (user == null || !str(user.get("passwd")).equals(str(r.body.get("passwd"))))
            throw new Refusal(401, "wrong user name or password");
        String token = UUID.randomUUID().toString().replace("-", "");
        ((Map<String, Object>) table("tokens")).put(token, user.get("user"));
        Map<String, Object> info = map("user", user.get("user"), "token", token, "type", user.get("type"),
                "desc", user.get("desc"), "Owner", user.get("Owner"), "user_id", user.get("user_id"),
                "name", user.get("name"), "contact", user.get("contact"), "phone", user.get("phone"),
                "email", user.get("email"));
        Map<String, Object> reply = result(200, "login ok");
        reply.putAll(map("token", token, "type", user.get("type"), "desc", user.get("desc"),
                "Owner", user.get("Owner"), "uuid", str(r.body.get("uuid")), "user_info", info));
        return reply;
    }

    private Object issueCode(Request r, boolean forRegister) {
        String phone = str(r.body.get("phone"));
        if (!phone.matches("\\d{11}"))
            throw new Refusal(400, "phone number must have 11 digits");
        if (forRegister && userByPhone(phone) != null)
            throw new Refusal(409, "phone number already registered");
        String code = String.format("%06d", random.nextInt(1000000));
        ((Map<String, Object>) table("sms")).put(phone, code);
        return result(200, "verification code sent");
    }

    /** Stand-in only: the code last issued to the phone and not yet used. */
    private String code(String phone) {
        Object code = ((Map<String, Object>) table("sms")).get(phone);
        if (code == null)
            throw new Refusal(404, "no code issued to this phone number");
        return (String) code;
    }

    /** Checks the code last issued to the phone and uses it up. */
    private void useCode(String phone, Object cert) {
        Map<String, Object> sms = (Map<String, Object>) table("sms");
        if (phone.isEmpty() || !sms.containsKey(phone) || !sms.get(phone).equals(str(cert)))
            throw new Refusal(403, "wrong verification code");
        sms.remove(phone);
    }

    private Object register(Request r) {
        String name = str(r.body.get("user"));
        String phone = str(r.body.get("phone"));
        if (name.isEmpty() || str(r.body.get("passwd")).isEmpty())
            throw new Refusal(400, "user name and password are required");
        if (users().containsKey(name))
            throw new Refusal(409, "user name already taken");
        if (userByPhone(phone) != null)
            throw new Refusal(409, "phone number already registered");
        useCode(phone, r.body.get("cert"));
        users().put(name, map("user", name, "passwd", str(r.body.get("passwd")), "phone", phone,
                "name", str(r.body.get("name")), "contact", str(r.body.get("contact")), "email", str(r.body.get("email")),
                "desc", "", "type", 0L, "Owner", "", "user_id", newId("U")));
        return result(200, "registered");
    }

    private Object resetPassword(Request r) {
        String phone = str(r.body.get("phone"));
        Map<String, Object> user = userByPhone(phone);
        if (user == null)
            throw new Refusal(404, "no user with this phone number");
        if (str(r.body.get("passwd")).isEmpty())
            throw new Refusal(400, "password is required");
        useCode(phone, r.body.get("cert"));
        user.put("passwd", str(r.body.get("passwd")));
        return result(200, "password reset");
    }

    private Object changePassword(Request r) {
        Map<String, Object> user = (Map<String, Object>) users().get(owner(r));
        if (!str(user.get("passwd")).equals(str(r.body.get("old"))))
            throw new Refusal(401, "old password is wrong");
        if (str(r.body.get("passwd")).isEmpty())
            throw new Refusal(400, "password is required");
        user.put("passwd", str(r.body.get("passwd")));
        return result(200, "password changed");
    }

    private Object changeProfile(Request r) {
        Map<String, Object> user = (Map<String, Object>) users().get(owner(r));
        String phone = str(r.body.get("phone"));
        Map<String, Object> holder = userByPhone(phone);
        if (holder != null && holder != user)
            throw new Refusal(409, "phone number already registered");
        useCode(phone, r.body.get("cert"));
        user.put("phone", phone);
        user.put("contact", str(r.body.get("contact")));
        user.put("email", str(r.body.get("email")));
        return result(200, "profile changed");
    }

    private Map<String, Object> users() {
        return (Map<String, Object>) table("users");
    }

    private Map<String, Object> userByPhone(String phone) {
        for (Object user : users().values())
            if (!phone.isEmpty() && phone.equals(((Map<String, Object>) user).get("phone")))
                return (Map<String, Object>) user;
        return null;
    }

    /** The user name the request's token belongs to (query, JSON body or form field). */
    private String owner(Request r) {
        String token = r.query.get("token");
        if (token == null)
            token = str(r.body.get("token"));
        if (token.isEmpty() && r.parts.containsKey("token"))
            token = r.parts.get("token").text();
        Object user = ((Map<String, Object>) table("tokens")).get(token);
        if (user == null)
            throw new Refusal(605, "not logged in, please log in again");
        return (String) user;
    }

    // ---- rooms and participants ----

    private Object queryRooms(Request r) {
        String owner = owner(r);
        List<Object> rooms = new ArrayList<>();
        for (Map<String, Object> room : rows("rooms"))
            if (owner.equals(room.get("@owner")))
                rooms.add(roomView(room));
        return page(r, rooms);
    }

    private Map<String, Object> roomView(Map<String, Object> room) {
        Map<String, Object> view = visible(room);
        view.put("Part_count", (long) participantsOf((String) room.get("room_id")).size());
        return view;
    }

    private Object addRoom(Request r) {
        String owner = owner(r);
        String name = str(r.body.get("name"));
        if (name.isEmpty())
            throw new Refusal(400, "group name is required");
        for (Map<String, Object> room : rows("rooms"))
            if (owner.equals(room.get("@owner")) && name.equals(room.get("name")))
                throw new Refusal(409, "a group with this name exists");
        Map<String, Object> room = map("@owner", owner, "room_id", newId("R"), "name", name,
                "time", now(), "removable", false);
        for (int i = 1; i <= 5; i++)
            room.put("msg" + i + "_name", str(r.body.get("msg" + i + "_name")));
        rows("rooms").add(room);
        Map<String, Object> reply = result(200, "group added");
        reply.put("room_id", room.get("room_id"));
        return reply;
    }

    private Object removeRoom(Request r) {
        Map<String, Object> room = room(owner(r), str(r.body.get("id")));
        if (Boolean.TRUE.equals(room.get("removable")))
            throw new Refusal(403, "this group cannot be deleted");
        rows("rooms").remove(room);
        rows("participants").removeAll(participantsOf((String) room.get("room_id")));
        return result(200, "group removed");
    }

    private Map<String, Object> room(String owner, String roomId) {
        Map<String, Object> room = find("rooms", "room_id", roomId, owner);
        if (room == null)
            throw new Refusal(404, "no such group");
        return room;
    }

    /** The room's participants sorted by "no". */
    private List<Map<String, Object>> participantsOf(String roomId) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> p : rows("participants"))
            if (roomId.equals(p.get("room_id")))
                list.add(p);
        list.sort((a, b) -> Long.compare(num(a.get("no")), num(b.get("no"))));
        return list;
    }

    private Object queryParticipants(Request r) {
        Map<String, Object> room = room(owner(r), r.query.get("room_id"));
        List<Object> list = new ArrayList<>();
        List<Map<String, Object>> members = participantsOf((String) room.get("room_id"));
        for (Map<String, Object> p : members) {
            Map<String, Object> view = roomView(room);
            view.putAll(visible(p));
            view.put("user_id", ((Map<String, Object>) users().get(room.get("@owner"))).get("user_id"));
            list.add(view);
        }
        return page(r, list);
    }

    private Map<String, Object> newParticipant(Map<String, Object> room, List<String> msgs) {
        List<Map<String, Object>> members = participantsOf((String) room.get("room_id"));
        long no = members.isEmpty() ? 1 : num(members.get(members.size() - 1).get("no")) + 1;
        Map<String, Object> p = map("id", newId("M"), "room_id", room.get("room_id"), "no", no, "status", 0L);
        for (int i = 1; i <= 5; i++)
            p.put("msg" + i, i <= msgs.size() ? msgs.get(i - 1) : "");
        rows("participants").add(p);
        return p;
    }

    private Object addParticipant(Request r) {
        Map<String, Object> room = room(owner(r), str(r.body.get("room_id")));
        List<String> msgs = new ArrayList<>();
        for (int i = 1; i <= 5; i++)
            msgs.add(str(r.body.get("msg" + i)));
        Map<String, Object> reply = result(200, "member added");
        reply.put("id", newParticipant(room, msgs).get("id"));
        return reply;
    }

    private Map<String, Object> participant(String owner, String id) {
        Map<String, Object> p = find("participants", "id", id, null);
        if (p == null || find("rooms", "room_id", (String) p.get("room_id"), owner) == null)
            throw new Refusal(404, "no such member");
        return p;
    }

    private Object updateParticipant(Request r) {
        Map<String, Object> p = participant(owner(r), str(r.body.get("id")));
        for (int i = 1; i <= 5; i++)
            if (r.body.containsKey("msg" + i))
                p.put("msg" + i, str(r.body.get("msg" + i)));
        return result(200, "member updated");
    }

    private Object removeParticipant(Request r) {
        Map<String, Object> p = participant(owner(r), str(r.body.get("id")));
        rows("participants").remove(p);
        long no = 1;
        for (Map<String, Object> other : participantsOf((String) p.get("room_id")))
            other.put("no", no++);
        return result(200, "member removed");
    }

    private Object orderParticipants(Request r) {
        Map<String, Object> room = room(owner(r), str(r.body.get("room_id")));
        for (Object item : (List<Object>) r.body.get("participants")) {
            Map<String, Object> sent = (Map<String, Object>) item;
            Map<String, Object> p = find("participants", "id", str(sent.get("id")), null);
            if (p != null && room.get("room_id").equals(p.get("room_id")))
                p.put("no", num(sent.get("no")));
        }
        return result(200, "order saved");
    }

    /**
     * One member per row of the first sheet, columns A-E holding msg1-msg5. The first row is a
     * header and skipped when one of its cells equals one of the group's field names.
     */
    private Object uploadParticipants(Request r) throws Exception {
        Map<String, Object> room = room(owner(r), r.query.get("room_id"));
        Uploads.Part excel = r.parts.get("excel");
        if (excel == null || excel.data.length == 0)
            throw new Refusal(400, "no excel file");
        List<List<String>> rows;
        try {
            rows = Uploads.xlsxRows(excel.data);
        } catch (Exception e) {
            throw new Refusal(400, "not an xlsx workbook: " + e.getMessage());
        }
        int added = 0;
        for (int i = 0; i < rows.size(); i++) {
            List<String> row = rows.get(i);
            boolean header = false;
            for (int m = 1; i == 0 && m <= 5; m++)
                header |= !str(room.get("msg" + m + "_name")).isEmpty() && row.contains(str(room.get("msg" + m + "_name")));
            if (header || String.join("", row).isEmpty())
                continue;
            newParticipant(room, row);
            added++;
        }
        Map<String, Object> reply = result(200, added + " members added");
        reply.put("total", (long) added);
        return reply;
    }

    // ---- labels: names, unbind permission, sort order, device groups ----

    private Object listEslNames(Request r) {
        String owner = owner(r);
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> esl : rows("esl_names"))
            if (owner.equals(esl.get("@owner")))
                list.add(visible(esl));
        return result(200, list);
    }

    private Object renameEsl(Request r) {
        String owner = owner(r);
        String mac = str(r.body.get("mac"));
        if (mac.isEmpty())
            throw new Refusal(400, "mac is required");
        Map<String, Object> esl = find("esl_names", "mac", mac, owner);
        if (esl == null)
            rows("esl_names").add(esl = map("@owner", owner, "mac", mac));
        esl.put("name", str(r.body.get("name")));
        return result(200, "label renamed");
    }

    /** Only account holders (type 0) may force-unbind; leasing and pay-per-use users may not. */
    private Object checkUnbind(Request r) {
        Map<String, Object> user = (Map<String, Object>) users().get(owner(r));
        if (num(user.get("type")) != 0)
            throw new Refusal(403, "no permission to unbind labels");
        return result(200, "unbind allowed");
    }

    private Object querySort(Request r) {
        String owner = owner(r);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> row : rows("sorts"))
            if (owner.equals(row.get("@owner")) && str(row.get("size")).equals(r.query.get("size"))
                    && str(row.get("color")).equals(r.query.get("color")))
                list.add(map("mac", row.get("mac"), "number", row.get("number")));
        list.sort((a, b) -> Long.compare(num(a.get("number")), num(b.get("number"))));
        Map<String, Object> reply = result(200, "ok");
        reply.put("data", list);
        return reply;
    }

    private Object saveSort(Request r) {
        String owner = owner(r);
        String size = str(r.body.get("size"));
        String color = str(r.body.get("color"));
        for (Iterator<Map<String, Object>> it = rows("sorts").iterator(); it.hasNext(); ) {
            Map<String, Object> row = it.next();
            if (owner.equals(row.get("@owner")) && size.equals(row.get("size")) && color.equals(row.get("color")))
                it.remove();
        }
        for (Object item : (List<Object>) r.body.get("esls")) {
            Map<String, Object> esl = (Map<String, Object>) item;
            rows("sorts").add(map("@owner", owner, "size", size, "color", color, "mac", str(esl.get("mac")),
                    "number", num(esl.get("number"))));
        }
        return result(200, "order saved");
    }

    private Object queryDeviceGroups(Request r) {
        String owner = owner(r);
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> group : rows("device_groups"))
            if (owner.equals(group.get("@owner")) && (r.query.get("size") == null || r.query.get("size").equals(group.get("size"))))
                list.add(visible(group));
        Map<String, Object> reply = result(200, "ok");
        reply.put("data", list);
        return reply;
    }

    private Map<String, Object> deviceGroup(String owner, String groupId) {
        Map<String, Object> group = find("device_groups", "group_id", groupId, owner);
        if (group == null)
            throw new Refusal(404, "no such device group");
        return group;
    }

    private Object createDeviceGroup(Request r) {
        String owner = owner(r);
        String groupId = str(r.body.get("group_id"));
        if (groupId.isEmpty() || str(r.body.get("name")).isEmpty())
            throw new Refusal(400, "group_id and name are required");
        if (find("device_groups", "group_id", groupId, null) != null)
            throw new Refusal(409, "group_id already exists");
        rows("device_groups").add(map("@owner", owner, "user", owner, "name", str(r.body.get("name")),
                "group_id", groupId, "create_time", str(r.body.get("create_time")), "count", 0L,
                "size", str(r.body.get("size")), "color", str(r.body.get("color"))));
        return result(200, "device group created");
    }

    private Object renameDeviceGroup(Request r) {
        deviceGroup(owner(r), str(r.body.get("group_id"))).put("name", str(r.body.get("name")));
        return result(200, "device group renamed");
    }

    private Object removeDeviceGroup(Request r) {
        Map<String, Object> group = deviceGroup(owner(r), str(r.body.get("group_id")));
        rows("device_groups").remove(group);
        rows("group_members").removeIf(m -> group.get("group_id").equals(m.get("group_id")));
        return result(200, "device group removed");
    }

    /** Replaces the group's members with the list sent; "number" is each label's position. */
    private Object setGroupMembers(Request r) {
        Map<String, Object> group = deviceGroup(owner(r), str(r.body.get("group_id")));
        rows("group_members").removeIf(m -> group.get("group_id").equals(m.get("group_id")));
        List<Object> esls = (List<Object>) r.body.get("esls");
        for (Object item : esls) {
            Map<String, Object> esl = (Map<String, Object>) item;
            rows("group_members").add(map("group_id", group.get("group_id"), "mac", str(esl.get("mac")),
                    "number", num(esl.get("number")), "screen_type", str(esl.get("screen_type"))));
        }
        group.put("count", (long) esls.size());
        return result(200, "device group members saved");
    }

    private Object queryGroupMembers(Request r) {
        Map<String, Object> group = deviceGroup(owner(r), r.query.get("group_id"));
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> m : rows("group_members"))
            if (group.get("group_id").equals(m.get("group_id")))
                list.add(map("mac", m.get("mac"), "number", m.get("number"), "user", group.get("user"),
                        "group_name", group.get("name")));
        list.sort((a, b) -> Long.compare(num(a.get("number")), num(b.get("number"))));
        return result(200, list);
    }

    // ---- styles and pictures ----

    private Object queryStyles(Request r) {
        String owner = owner(r);
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> style : rows("styles"))
            if (owner.equals(style.get("@owner")) && (r.query.get("color") == null || r.query.get("color").equals(str(style.get("color")))))
                list.add(visible(style));
        return page(r, list);
    }

    /** Creates or replaces the user's style with the same "_id". */
    private Object saveStyle(Request r) {
        String owner = owner(r);
        String id = str(r.body.get("_id"));
        if (id.isEmpty())
            throw new Refusal(400, "_id is required");
        Map<String, Object> style = new LinkedHashMap<>(r.body);
        style.remove("token");
        style.put("@owner", owner);
        Map<String, Object> old = find("styles", "_id", id, owner);
        if (old != null)
            rows("styles").set(rows("styles").indexOf(old), style);
        else
            rows("styles").add(style);
        return result(200, old != null ? "template updated" : "template saved");
    }

    private Object removeStyle(Request r) {
        Map<String, Object> style = find("styles", "_id", str(r.body.get("id")), owner(r));
        if (style == null)
            throw new Refusal(404, "no such template");
        rows("styles").remove(style);
        return result(200, "template removed");
    }

    private Object queryPictures(Request r) {
        String owner = owner(r);
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> picture : rows("pictures"))
            if (owner.equals(picture.get("owner"))
                    && (r.query.get("size") == null || r.query.get("size").equals(str(picture.get("size"))))
                    && (r.query.get("color") == null || r.query.get("color").equals(str(picture.get("color")))))
                list.add(picture);
        return page(r, list);
    }

    /** Multipart part "image"; size and color come in the query, desc in the query or a part. */
    private Object uploadPicture(Request r) throws IOException {
        String owner = owner(r);
        Uploads.Part image = r.parts.get("image");
        if (image == null || image.data.length == 0)
            throw new Refusal(400, "no image");
        String type;
        int width;
        int height;
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(image.data))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext())
                throw new Refusal(400, "not an image");
            ImageReader reader = readers.next();
            reader.setInput(in);
            type = reader.getFormatName().toLowerCase(Locale.ROOT);
            width = reader.getWidth(0);
            height = reader.getHeight(0);
        }
        String desc = r.query.containsKey("desc") ? r.query.get("desc")
                : r.parts.containsKey("desc") ? r.parts.get("desc").text() : str(image.filename);
        String id = newId("P");
        Files.write(new File(filesDir, id).toPath(), image.data);
        rows("pictures").add(map("id", id, "name", desc, "url", PICTURE_BASE + id, "width", (long) width,
                "height", (long) height, "size", num(r.query.containsKey("size") ? r.query.get("size") : "" + width),
                "type", type, "owner", owner, "time", now(), "desc", desc,
                "color", num(r.query.containsKey("color") ? r.query.get("color") : "7"), "show", 1L));
        Map<String, Object> reply = result(200, "picture uploaded");
        reply.put("id", id);
        return reply;
    }

    private Object removePicture(Request r) {
        Map<String, Object> picture = find("pictures", "id", str(r.body.get("id")), null);
        if (picture == null || !owner(r).equals(picture.get("owner")))
            throw new Refusal(404, "no such picture");
        rows("pictures").remove(picture);
        new File(filesDir, (String) picture.get("id")).delete();
        return result(200, "picture removed");
    }

    // ---- version and statistics ----

    private Object version() {
        Object version = state.get("version");
        return version != null ? version : map("versionCode", 0L);
    }

    private Object recordStatistics(Request r) {
        Map<String, Object> record = new LinkedHashMap<>(r.body);
        record.put("time", now());
        rows("statistics").add(record);
        return result(200, "recorded");
    }

    // ---- helpers ----

    /** Applies page (1-based; 0 counts as 1) and perPage; "total" counts the whole list. */
    private Map<String, Object> page(Request r, List<Object> list) {
        int perPage = r.query.containsKey("perPage") ? (int) num(r.query.get("perPage")) : list.size();
        int from = Math.max(0, ((int) Math.max(1, num(r.query.get("page"))) - 1) * perPage);
        Map<String, Object> reply = result(200, new ArrayList<>(list.subList(Math.min(from, list.size()),
                Math.min(from + perPage, list.size()))));
        reply.put("total", (long) list.size());
        return reply;
    }

    private Map<String, Object> find(String table, String key, String value, String owner) {
        for (Map<String, Object> row : rows(table))
            if (value != null && value.equals(str(row.get(key))) && (owner == null || owner.equals(row.get("@owner"))))
                return row;
        return null;
    }

    private Object table(String name) {
        if (!state.containsKey(name))
            state.put(name, new LinkedHashMap<String, Object>());
        return state.get(name);
    }

    private List<Map<String, Object>> rows(String name) {
        if (!state.containsKey(name))
            state.put(name, new ArrayList<Map<String, Object>>());
        return (List<Map<String, Object>>) state.get(name);
    }

    /** A copy without the stand-in's own keys (those starting with "@"). */
    private static Map<String, Object> visible(Map<String, Object> row) {
        Map<String, Object> view = new LinkedHashMap<>(row);
        view.keySet().removeIf(key -> key.startsWith("@"));
        return view;
    }

    private String newId(String prefix) {
        long seq = num(state.get("seq")) + 1;
        state.put("seq", seq);
        return prefix + Long.toString(System.currentTimeMillis(), 36) + seq;
    }

    static Map<String, Object> result(int code, Object message) {
        return map("result_code", (long) code, "result_msg", message);
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    static String str(Object value) {
        if (value == null)
            return "";
        if (value instanceof Double && (Double) value == Math.rint((Double) value))
            return String.valueOf(((Double) value).longValue());
        return value.toString();
    }

    static long num(Object value) {
        try {
            return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(str(value).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }

    private void save() throws IOException {
        if (stateFile == null)
            return;
        File tmp = new File(stateFile.getPath() + ".tmp");
        Files.write(tmp.toPath(), Json.write(state).getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), stateFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
