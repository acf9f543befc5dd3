/*
 * Backend stand-in: the app's own server is not to be had, so this small HTTP server on this
 * machine does its work for the URLs of the app's string resources. The instance list of an app uid
 * comes from stubs/data/apps/<uid>.json and the watermark images from stubs/data/images; "{base}"
 * in the list stands for this server's base URL. Users live in memory, seeded from
 * stubs/data/users.json. Any failure is a non-2xx reply with an "error" text. See README.md.
 */
package nl.obbetix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Backend {
    public static final File DATA = new File("stubs/data");
    private static final int THUMB_SIZE = 64;

    private final File data;
    private final HttpServer server;
    private final String base;
    private final String prefix;
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Map<String, byte[]> thumbs = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private Backend(String baseUrl, File data) throws IOException, JSONException {
        URI uri = URI.create(baseUrl);
        this.data = data;
        base = baseUrl;
        prefix = uri.getPath();
        JSONArray seed = new JSONArray(read(new File(data, "users.json")));
        for (int i = 0; i < seed.length(); i++) {
            JSONObject user = seed.getJSONObject(i);
            users.put(user.getString("user_uid"), user);
        }
        server = HttpServer.create(new InetSocketAddress("localhost", uri.getPort()), 0);
        server.createContext(prefix, this::handle);
    }

    /** Serves the files of the data folder under the path of baseUrl, on its port of this machine. */
    public static Backend start(String baseUrl, File data) throws IOException, JSONException {
        Backend backend = new Backend(baseUrl, data);
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    /** The users as the server holds them now, by user uid. */
    public synchronized Map<String, JSONObject> users() {
        return new LinkedHashMap<>(users);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(prefix.length());
        int status = 200;
        byte[] reply;
        String type = "application/json";
        try {
            JSONObject body = json(exchange.getRequestBody());
            if (path.startsWith("app/get/")) {
                reply = read(new File(data, "apps/" + path.substring(8) + ".json")).replace("{base}", base)
                        .getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("images/")) {
                reply = Files.readAllBytes(new File(data, path).toPath());
                type = "image/png";
            } else if (path.startsWith("user/image/")) {
                String[] parts = path.substring(11).split("/");
                reply = (parts.length > 1 ? thumbs : images).get(parts[0]);
                if (reply == null) {
                    throw new IllegalArgumentException("no image for " + parts[0]);
                }
                type = "image/png";
            } else {
                reply = user(path, body).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (IOException | IllegalArgumentException e) {
            status = 404;
            reply = error(e);
        } catch (JSONException e) {
            status = 400;
            reply = error(e);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    private JSONObject user(String path, JSONObject body) throws IOException, JSONException {
        if (path.equals("user/register")) {
            JSONObject user = new JSONObject();
            String uid = UUID.randomUUID().toString();
            user.put("user_uid", uid);
            user.put("clientcode", code("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 6));
            user.put("barcode", code("0123456789", 12));
            user.put("credits", 0);
            users.put(uid, change(uid, user, body));
            return reply(user);
        } else if (path.equals("user/migrate")) {
            String clientcode = body.getString("clientcode");
            for (JSONObject user : users.values()) {
                if (user.optString("clientcode").equals(clientcode)) {
                    user.put("device_uid", body.getString("device_uid"));
                    return reply(user);
                }
            }
            throw new IllegalArgumentException("unknown client code " + clientcode);
        } else if (path.startsWith("user/edit/")) {
            String uid = path.substring(10);
            return reply(change(uid, find(uid), body));
        } else if (path.startsWith("user/delete/")) {
            String uid = path.substring(12);
            find(uid);
            users.remove(uid);
            images.remove(uid);
            thumbs.remove(uid);
            return new JSONObject().put("success", true);
        } else if (path.equals("user/get")) {
            JSONObject user = reply(find(body.getString("user_uid")));
            JSONArray fields = body.optJSONArray("fields");
            if (fields == null) {
                return user;
            }
            JSONObject asked = new JSONObject();
            for (int i = 0; i < fields.length(); i++) {
                asked.putOpt(fields.getString(i), user.opt(fields.getString(i)));
            }
            return asked;
        }
        throw new IllegalArgumentException("no such call: " + path);
    }

    private JSONObject find(String uid) {
        JSONObject user = users.get(uid);
        if (user == null) {
            throw new IllegalArgumentException("unknown user " + uid);
        }
        return user;
    }

    /** Takes the fields sent; an image comes as Base64 and is kept with a thumbnail of it. */
    private JSONObject change(String uid, JSONObject user, JSONObject fields) throws IOException, JSONException {
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (key.equals("image")) {
                byte[] image = Base64.getDecoder().decode(fields.getString(key));
                BufferedImage picture = ImageIO.read(new ByteArrayInputStream(image));
                if (picture == null) {
                    throw new JSONException("image is not a picture");
                }
                images.put(uid, image);
                thumbs.put(uid, thumb(picture));
            } else if (!key.equals("user_uid") && !key.equals("clientcode") && !key.equals("credits")) {
                user.put(key, fields.get(key));
            }
        }
        return user;
    }

    /** The user as the app reads it: with "image" holding the URLs of its picture and thumbnail. */
    private JSONObject reply(JSONObject user) throws JSONException {
        JSONObject reply = new JSONObject(user.toString());
        String uid = user.getString("user_uid");
        if (images.containsKey(uid)) {
            reply.put("image", new JSONObject()
                    .put("thumb", base + "user/image/" + uid + "/thumb")
                    .put("source", base + "user/image/" + uid));
        }
        return reply;
    }

    private static byte[] thumb(BufferedImage picture) throws IOException {
        double scale = (double) THUMB_SIZE / Math.max(picture.getWidth(), picture.getHeight());
        int width = Math.max(1, (int) (picture.getWidth() * scale));
        int height = Math.max(1, (int) (picture.getHeight() * scale));
        BufferedImage thumb = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        thumb.getGraphics().drawImage(picture.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, null);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(thumb, "png", png);
        return png.toByteArray();
    }

    private String code(String alphabet, int length) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < length; i++) {
            code.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return code.toString();
    }

    private static JSONObject json(InputStream in) throws IOException, JSONException {
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static byte[] error(Exception e) {
        return ("{\"error\":" + JSONObject.quote(e.getMessage()) + "}").getBytes(StandardCharsets.UTF_8);
    }
}
