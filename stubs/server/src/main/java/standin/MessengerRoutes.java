package standin;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.EmptyHttpHeaders;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.multipart.Attribute;
import io.netty.handler.codec.http.multipart.DefaultHttpDataFactory;
import io.netty.handler.codec.http.multipart.FileUpload;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.imageio.ImageIO;
import org.json.JSONObject;

/**
 * The messenger's HTTP side: POST /api/chat/verified/photos and /voice (multipart, Bearer chat_session)
 * add a photo or voice message and answer {success, org_code, message}; GET /uploads/chat/… gives
 * back what was uploaded and /uploads/avatars/… the seeded avatars (a plain coloured square each).
 */
final class MessengerRoutes {
    private static final Map<String, byte[]> uploads = new LinkedHashMap<>();

    private MessengerRoutes() {
    }

    /** The answer to a messenger path, or null when the path is not the messenger's (one line in Api.respond). */
    static FullHttpResponse http(Api.Request req, State state) {
        String path = req.path();
        if (path.startsWith("/uploads/chat/") || path.startsWith("/uploads/avatars/")) {
            synchronized (state) {
                byte[] bytes = uploads.get(path);
                if (bytes == null && path.startsWith("/uploads/avatars/") && state.users.values().stream().anyMatch(u -> path.equals(u.avatar))) {
                    bytes = avatar(path);
                }
                if (bytes == null) return json(404, new JSONObject().put("success", false).put("error", "Not found"));
                String type = path.endsWith(".m4a") ? "audio/mp4" : path.endsWith(".png") ? "image/png" : "image/jpeg";
                return bytes(200, type, bytes);
            }
        }
        if (!path.equals("/api/chat/verified/photos") && !path.equals("/api/chat/verified/voice")) return null;
        if (!req.method().equals("POST")) return json(404, new JSONObject().put("success", false).put("error", "Use POST"));
        synchronized (state) {
            MessengerLink link = MessengerLink.instance;
            String auth = req.header("Authorization");
            State.Session session = auth == null || !auth.startsWith("Bearer ") ? null : state.session(auth.substring(7), "chat");
            State.User user = session == null ? null : state.users.get(session.userId());
            if (user == null || !user.active) return json(401, new JSONObject().put("success", false).put("error", "Chat session expired"));
            Map<String, String> fields = new LinkedHashMap<>();
            List<byte[]> photos = new ArrayList<>();
            byte[] audio = null;
            DefaultFullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, path,
                Unpooled.wrappedBuffer(req.body()), req.headers(), EmptyHttpHeaders.INSTANCE);
            HttpPostRequestDecoder decoder = new HttpPostRequestDecoder(new DefaultHttpDataFactory(false), request);
            try {
                for (InterfaceHttpData data : decoder.getBodyHttpDatas()) {
                    if (data instanceof FileUpload file) {
                        if (file.getName().equals("photos")) photos.add(file.get());
                        else if (file.getName().equals("audio")) audio = file.get();
                    } else if (data instanceof Attribute attribute) {
                        fields.put(attribute.getName(), attribute.getValue());
                    }
                }
            } catch (IOException | RuntimeException e) {
                return json(400, new JSONObject().put("success", false).put("error", "The body is not valid multipart data"));
            } finally {
                decoder.destroy();
            }
            boolean voice = path.endsWith("/voice");
            MessengerLink.Conversation c = link.conversations.get(fields.getOrDefault("conversation_id", ""));
            if (c == null || !c.organization.equals(user.organization) || !c.members.containsKey(user.id)) {
                return json(403, new JSONObject().put("success", false).put("error", "Unknown conversation"));
            }
            if (voice ? audio == null || audio.length == 0 || !photos.isEmpty() : photos.isEmpty() || photos.size() > 10) {
                return json(422, new JSONObject().put("success", false).put("error", voice ? "A voice recording is required" : "One to ten photos are required"));
            }
            double duration = 0;
            if (voice) {
                try {
                    duration = Double.parseDouble(fields.getOrDefault("audio_duration", ""));
                } catch (NumberFormatException e) {
                    return json(422, new JSONObject().put("success", false).put("error", "audio_duration is required"));
                }
            }
            String id = fields.get("message_id");
            MessengerLink.Message existing = id == null ? null : c.messages.stream().filter(m -> m.id.equals(id)).findFirst().orElse(null);
            MessengerLink.Message message;
            try {
                message = link.post(user, c, id, fields.getOrDefault("content", ""), fields.get("reply_to_id"));
            } catch (IllegalArgumentException e) {
                return json(422, new JSONObject().put("success", false).put("error", e.getMessage()));
            }
            if (existing == null) {
                if (voice) {
                    message.type = "voice";
                    message.fileUrl = "/uploads/chat/native-audio/" + UUID.randomUUID() + ".m4a";
                    message.audioDuration = duration;
                    uploads.put(message.fileUrl, audio);
                } else {
                    message.type = "image";
                    for (byte[] photo : photos) {
                        String photoPath = "/uploads/chat/native-photos/" + UUID.randomUUID() + ".jpg";
                        message.photos.add(photoPath);
                        uploads.put(photoPath, photo);
                    }
                }
                link.announce(c, message);
            }
            return json(201, new JSONObject().put("success", true).put("org_code", user.organization).put("message", link.message(message)));
        }
    }

    /** A seeded avatar: a square coloured from its path. */
    private static byte[] avatar(String path) {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        var graphics = image.createGraphics();
        graphics.setColor(Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.45f, 0.85f));
        graphics.fillRect(0, 0, 96, 96);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static FullHttpResponse json(int status, JSONObject body) {
        return bytes(status, "application/json; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static FullHttpResponse bytes(int status, String type, byte[] bytes) {
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(status), Unpooled.wrappedBuffer(bytes));
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, type);
        response.headers().set(HttpHeaderNames.CONTENT_LENGTH, bytes.length);
        return response;
    }
}
