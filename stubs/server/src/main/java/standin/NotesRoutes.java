package standin;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Notes on the stand-in: the notes:* socket events in both forms the app sends them —
 * the plain ones ({…payload, user_id, session: culinary_session}, answered with user_id and
 * org_code) and the verified ones ({session: chat_session, payload: {…}}) — the verified comment
 * upload POST /api/notes/verified/comments/{note} and the media GET
 * /api/notes/verified/media/{note}?reference=…, and the notes:* events the server pushes to the
 * users a change concerns. Notes start from seed.json's "notes" list; media live in memory.
 */
final class NotesRoutes {

    static final class Recipient {
        final String id;
        boolean read;
        String status = "pending";
        String declineReason;

        Recipient(String id) {
            this.id = id;
        }
    }

    static final class Comment {
        long id;
        long noteId;
        String authorId;
        String text;
        String createdAt;
        String productId;
        String productName;
        final List<String> photos = new ArrayList<>();
        String audio;
        Double audioDuration;
        final Set<String> readBy = new LinkedHashSet<>();
    }

    static final class Note {
        long id;
        String org;
        String authorId;
        String authorRole;
        String authorStore;
        String text;
        String createdAt;
        boolean task;
        String deadline;
        String taskStatus = "sent";
        boolean completed;
        String productId;
        String productName;
        String storeCode;
        JSONObject productSnapshot;
        final Set<String> checks = new LinkedHashSet<>();
        final List<String> photos = new ArrayList<>();
        String audio;
        Double audioDuration;
        final Map<String, Recipient> recipients = new LinkedHashMap<>();
        final Set<String> pinnedBy = new LinkedHashSet<>();
        final List<Comment> comments = new ArrayList<>();

        boolean visibleTo(String user) {
            return authorId.equals(user) || recipients.containsKey(user);
        }
    }

    private static final int PAGE = 50;
    private static final Pattern NOTE_ID = Pattern.compile("[1-9][0-9]{0,9}");
    private static final Pattern REFERENCE = Pattern.compile("/uploads/notes/(photos|audio)/[A-Za-z0-9_-]{1,128}\\.([A-Za-z0-9]{2,5})");
    private static final Set<String> CHECKS = Set.of("check_showcase", "check_price_tag", "check_availability", "check_inventory");

    static final Map<Long, Note> notes = new LinkedHashMap<>();
    static final Map<String, byte[]> media = new HashMap<>();
    private static long nextNote = 1;
    private static long nextComment = 1;
    private static SocketIOServer server;
    private static State state;
    private static LiveLink live;

    private NotesRoutes() {
    }

    // ---- start ------------------------------------------------------------------------------

    /** Loads the seeded notes and registers the notes:* events on the socket server. */
    static void bind(SocketIOServer socketServer, State serverState, LiveLink liveLink) {
        server = socketServer;
        state = serverState;
        live = liveLink;
        JSONArray seeded = state.seed.optJSONArray("notes");
        for (int i = 0; seeded != null && i < seeded.length(); i++) load(seeded.getJSONObject(i));

        plain("notes:list", (user, data) -> {
            if (data.optInt("page", 1) != 1) return failure("Only the first page is served on this path");
            return list(user, 1, false).put("user_id", user.id);
        });
        plain("notes:frequent_recipients", NotesRoutes::frequentRecipients);
        plain("notes:read", (user, data) -> read(user, note(user, data)).put("user_id", user.id));
        plain("notes:toggle_pin", (user, data) -> {
            Note note = note(user, data);
            return pin(user, note, !note.pinnedBy.contains(user.id)).put("user_id", user.id);
        });
        plain("notes:comments:list", (user, data) -> comments(user, note(user, data)).put("user_id", user.id));
        plain("notes:mark_comments_read", (user, data) -> commentsRead(user, note(user, data), null).put("user_id", user.id));
        plain("notes:take_to_work", (user, data) -> task(user, note(user, data), "take", data).put("user_id", user.id));
        plain("notes:executor_complete", (user, data) -> task(user, note(user, data), "complete", data).put("user_id", user.id));
        plain("notes:decline_task", (user, data) -> task(user, note(user, data), "decline", data).put("user_id", user.id));
        plain("notes:approve", (user, data) -> task(user, note(user, data), "approve", data).put("user_id", user.id));
        plain("notes:toggle_complete", (user, data) -> {
            Note note = note(user, data);
            return completion(user, note, !note.completed).put("user_id", user.id);
        });
        plain("notes:delete", (user, data) -> delete(user, note(user, data)).put("user_id", user.id));
        plain("notes:forward", (user, data) -> forward(user, note(user, data), data.optJSONArray("recipient_ids")).put("user_id", user.id));

        verified("notes:verified:list", (user, data) -> {
            int page = data.optInt("page", 0);
            if (page < 1) return failure("Bad page");
            return list(user, page, true);
        });
        verified("notes:verified:send", NotesRoutes::send);
        verified("notes:verified:read", (user, data) -> read(user, note(user, data)));
        verified("notes:verified:pin", (user, data) -> {
            if (!(data.opt("pinned") instanceof Boolean pinned)) return failure("pinned is required");
            return pin(user, note(user, data), pinned).put("user_id", user.id);
        });
        verified("notes:verified:comments:list", (user, data) -> comments(user, note(user, data)));
        verified("notes:verified:comments:read", (user, data) -> {
            Note note = note(user, data);
            String latest = data.optString("comment_id", "");
            if (!NOTE_ID.matcher(latest).matches()) return failure("comment_id is required");
            return commentsRead(user, note, Long.parseLong(latest)).put("comment_id", latest);
        });
        verified("notes:verified:comments:create", (user, data) -> {
            Note note = note(user, data);
            String text = data.optString("text", "");
            if (text.isBlank() || text.getBytes(StandardCharsets.UTF_8).length > 65_535) return failure("Text is required");
            Comment comment = addComment(user, note, text, List.of(), null, null);
            return ok(user).put("note_id", String.valueOf(note.id)).put("comment", commentRow(note, comment));
        });
        verified("notes:verified:task", (user, data) -> {
            Note note = note(user, data);
            String action = data.optString("action", "");
            if (action.equals("set_completion")) {
                if (!(data.opt("completed") instanceof Boolean completed)) return failure("completed is required");
                return completion(user, note, completed).put("changed_by", user.id);
            }
            return task(user, note, action, data).put("recipients", recipientRows(note));
        });
        verified("notes:verified:forward", (user, data) -> {
            Note note = note(user, data);
            JSONArray ids = data.optJSONArray("recipient_ids");
            if (ids == null || ids.isEmpty() || ids.length() > 1_000) return failure("recipient_ids is required");
            return forward(user, note, ids);
        });
    }

    private static void load(JSONObject row) {
        Note note = new Note();
        note.id = row.getLong("id");
        note.org = row.getString("org_code");
        note.authorId = row.getString("author_id");
        note.text = row.optString("text", null);
        note.createdAt = row.optString("created_at", now());
        note.task = row.optBoolean("is_task");
        note.deadline = row.optString("deadline", null);
        note.taskStatus = row.optString("task_status", note.task ? "pending" : "sent");
        note.completed = row.optBoolean("is_completed");
        note.productId = row.optString("product_id", null);
        note.productName = row.optString("product_name", null);
        note.storeCode = row.optString("store_code", null);
        note.productSnapshot = row.optJSONObject("product_snapshot");
        for (String check : CHECKS) if (row.optBoolean(check)) note.checks.add(check);
        JSONArray photos = row.optJSONArray("photo_urls");
        for (int i = 0; photos != null && i < photos.length(); i++) note.photos.add(seedMedia(photos.getString(i)));
        State.User author = state.users.get(note.authorId);
        if (author == null || !author.organization.equals(note.org)) throw new IllegalArgumentException("seed: note " + note.id + " has an unknown author");
        note.authorRole = author.role;
        note.authorStore = author.storeCode;
        JSONArray recipients = row.optJSONArray("recipients");
        for (int i = 0; recipients != null && i < recipients.length(); i++) {
            JSONObject r = recipients.getJSONObject(i);
            Recipient recipient = new Recipient(r.getString("recipient_id"));
            recipient.read = r.optBoolean("is_read");
            recipient.status = r.optString("executor_status", "pending");
            note.recipients.put(recipient.id, recipient);
        }
        JSONArray pinned = row.optJSONArray("pinned_by");
        for (int i = 0; pinned != null && i < pinned.length(); i++) note.pinnedBy.add(pinned.getString(i));
        JSONArray comments = row.optJSONArray("comments");
        for (int i = 0; comments != null && i < comments.length(); i++) {
            JSONObject c = comments.getJSONObject(i);
            Comment comment = new Comment();
            comment.id = nextComment++;
            comment.noteId = note.id;
            comment.authorId = c.getString("author_id");
            comment.text = c.optString("text", null);
            comment.createdAt = c.optString("created_at", now());
            JSONArray commentPhotos = c.optJSONArray("photo_urls");
            for (int p = 0; commentPhotos != null && p < commentPhotos.length(); p++) comment.photos.add(seedMedia(commentPhotos.getString(p)));
            comment.readBy.add(comment.authorId);
            JSONArray readBy = c.optJSONArray("read_by");
            for (int r = 0; readBy != null && r < readBy.length(); r++) comment.readBy.add(readBy.getString(r));
            note.comments.add(comment);
        }
        notes.put(note.id, note);
        nextNote = Math.max(nextNote, note.id + 1);
    }

    /** A seeded photo reference gets a generated picture, so that the app has something to show. */
    private static String seedMedia(String reference) {
        if (!REFERENCE.matcher(reference).matches()) throw new IllegalArgumentException("seed: bad note media " + reference);
        if (!media.containsKey(reference)) {
            BufferedImage image = new BufferedImage(480, 360, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(0x3B82F6 ^ (reference.hashCode() & 0x7F7F7F)));
            g.fillRect(0, 0, 480, 360);
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 22));
            g.drawString(reference.substring(reference.lastIndexOf('/') + 1), 24, 190);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            media.put(reference, out.toByteArray());
        }
        return reference;
    }

    // ---- socket events ----------------------------------------------------------------------

    interface Handler {
        JSONObject handle(State.User user, JSONObject data);
    }

    /** A plain event: the payload carries user_id and the culinary (native) session of that user. */
    @SuppressWarnings("rawtypes")
    private static void plain(String event, Handler handler) {
        server.addEventListener(event, Map.class, (SocketIOClient client, Map raw, AckRequest ack) -> {
            JSONObject data = raw == null ? new JSONObject() : new JSONObject(raw);
            JSONObject reply;
            synchronized (state) {
                State.User user = live.user(client);
                boolean own = user != null && user.id.equals(data.optString("user_id", user.id));
                if (own && data.has("session")) {
                    State.Session session = state.session(data.optString("session"), "native");
                    own = session != null && session.userId().equals(user.id);
                }
                reply = own ? answer(handler, user, data) : failure("Not authenticated");
            }
            if (ack.isAckRequested()) ack.sendAckData(reply.toMap());
        });
    }

    /** A verified event: {session: chat_session, payload: {…}} from a socket in the chat scope. */
    @SuppressWarnings("rawtypes")
    private static void verified(String event, Handler handler) {
        server.addEventListener(event, Map.class, (SocketIOClient client, Map raw, AckRequest ack) -> {
            JSONObject data = raw == null ? new JSONObject() : new JSONObject(raw);
            JSONObject reply;
            synchronized (state) {
                State.User user = live.user(client);
                State.Session session = state.session(data.optString("session", null), "chat");
                JSONObject payload = data.optJSONObject("payload");
                if (user == null || !live.chatScope(client) || session == null || !session.userId().equals(user.id) || payload == null) {
                    reply = failure("Not authenticated");
                } else {
                    reply = answer(handler, user, payload);
                }
            }
            if (ack.isAckRequested()) ack.sendAckData(reply.toMap());
        });
    }

    private static JSONObject answer(Handler handler, State.User user, JSONObject data) {
        try {
            return handler.handle(user, data);
        } catch (Api.Failure failure) {
            return failure(failure.getMessage());
        }
    }

    private static JSONObject ok(State.User user) {
        return new JSONObject().put("success", true).put("org_code", user.organization);
    }

    private static JSONObject failure(String message) {
        return new JSONObject().put("success", false).put("error", message);
    }

    /** The note named by note_id that this user may see, or a failure. */
    private static Note note(State.User user, JSONObject data) {
        String id = String.valueOf(data.opt("note_id"));
        Note note = NOTE_ID.matcher(id).matches() ? notes.get(Long.parseLong(id)) : null;
        if (note == null || !note.org.equals(user.organization) || !note.visibleTo(user.id)) throw new Api.Failure(404, "Unknown note");
        return note;
    }

    private static JSONObject list(State.User user, int page, boolean verified) {
        List<Note> mine = new ArrayList<>();
        for (Note note : notes.values()) if (note.org.equals(user.organization) && note.visibleTo(user.id)) mine.add(note);
        mine.sort((a, b) -> OffsetDateTime.parse(b.createdAt).compareTo(OffsetDateTime.parse(a.createdAt)));
        int unread = 0;
        for (Note note : mine) {
            Recipient own = note.recipients.get(user.id);
            if (own != null && !own.read) unread++;
        }
        JSONArray rows = new JSONArray();
        int from = (page - 1) * PAGE;
        for (int i = from; i < Math.min(mine.size(), from + PAGE); i++) rows.put(noteRow(mine.get(i), user.id));
        return ok(user).put("page", page).put("notes", rows).put("unread_count", unread);
    }

    private static JSONObject noteRow(Note note, String viewer) {
        State.User author = state.users.get(note.authorId);
        Recipient own = note.recipients.get(viewer);
        int unreadComments = 0;
        for (Comment comment : note.comments) if (!comment.readBy.contains(viewer)) unreadComments++;
        JSONObject row = new JSONObject()
            .put("id", String.valueOf(note.id))
            .put("org_code", note.org)
            .put("author_id", note.authorId)
            .put("author_name", author == null ? "" : author.fullName)
            .put("author_role", note.authorRole)
            .put("author_store_code", note.authorStore == null ? JSONObject.NULL : note.authorStore)
            .put("author_store_name", author == null || state.storeName(author) == null ? JSONObject.NULL : state.storeName(author))
            .put("text", note.text == null ? JSONObject.NULL : note.text)
            .put("product_id", note.productId == null ? JSONObject.NULL : note.productId)
            .put("product_name", note.productName == null ? JSONObject.NULL : note.productName)
            .put("store_code", note.storeCode == null ? JSONObject.NULL : note.storeCode)
            .put("product_snapshot", note.productSnapshot == null ? JSONObject.NULL : note.productSnapshot)
            .put("created_at", note.createdAt)
            .put("is_read", own == null || own.read)
            .put("is_pinned", note.pinnedBy.contains(viewer))
            .put("deadline", note.deadline == null ? JSONObject.NULL : note.deadline)
            .put("is_completed", note.completed)
            .put("is_task", note.task)
            .put("task_status", note.taskStatus)
            .put("photo_urls", new JSONArray(note.photos))
            .put("audio_url", note.audio == null ? JSONObject.NULL : note.audio)
            .put("audio_duration", note.audioDuration == null ? JSONObject.NULL : note.audioDuration)
            .put("comment_count", note.comments.size())
            .put("unread_comment_count", unreadComments)
            .put("recipients", recipientRows(note));
        for (String check : CHECKS) row.put(check, note.checks.contains(check));
        return row;
    }

    private static JSONArray recipientRows(Note note) {
        JSONArray rows = new JSONArray();
        for (Recipient recipient : note.recipients.values()) {
            State.User user = state.users.get(recipient.id);
            String store = user == null ? null : state.storeName(user);
            rows.put(new JSONObject()
                .put("recipient_id", recipient.id)
                .put("recipient_name", user == null ? "" : user.fullName)
                .put("store_name", store == null ? JSONObject.NULL : store)
                .put("is_read", recipient.read)
                .put("executor_status", recipient.status));
        }
        return rows;
    }

    private static JSONObject commentRow(Note note, Comment comment) {
        State.User author = state.users.get(comment.authorId);
        String store = author == null ? null : state.storeName(author);
        return new JSONObject()
            .put("id", String.valueOf(comment.id))
            .put("note_id", String.valueOf(note.id))
            .put("org_code", note.org)
            .put("author_id", comment.authorId)
            .put("author_name", author == null ? "" : author.fullName)
            .put("author_store_name", store == null ? JSONObject.NULL : store)
            .put("text", comment.text == null ? JSONObject.NULL : comment.text)
            .put("created_at", comment.createdAt)
            .put("product_id", comment.productId == null ? JSONObject.NULL : comment.productId)
            .put("product_name", comment.productName == null ? JSONObject.NULL : comment.productName)
            .put("photo_urls", new JSONArray(comment.photos))
            .put("audio_url", comment.audio == null ? JSONObject.NULL : comment.audio)
            .put("audio_duration", comment.audioDuration == null ? JSONObject.NULL : comment.audioDuration);
    }

    /** The three users this sender addressed most often, most frequent first. */
    private static JSONObject frequentRecipients(State.User user, JSONObject data) {
        if (!user.id.equals(data.optString("sender_id", ""))) return failure("Not authenticated");
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Note note : notes.values()) {
            if (!note.authorId.equals(user.id)) continue;
            for (String id : note.recipients.keySet()) counts.merge(id, 1, Integer::sum);
        }
        JSONArray recipients = new JSONArray();
        counts.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue())
            .limit(Math.max(0, Math.min(data.optInt("limit", 3), 10)))
            .forEach(entry -> recipients.put(new JSONObject().put("recipient_id", entry.getKey()).put("count", entry.getValue())));
        return ok(user).put("sender_id", user.id).put("recipients", recipients);
    }

    /** notes:verified:send: the author announces a created note to its recipients. */
    private static JSONObject send(State.User user, JSONObject data) {
        Note note = note(user, data);
        if (!note.authorId.equals(user.id)) return failure("Only the author announces a note");
        for (String id : note.recipients.keySet()) emit("notes:new", note, id, user.id);
        return ok(user).put("note_id", String.valueOf(note.id));
    }

    private static JSONObject read(State.User user, Note note) {
        Recipient own = note.recipients.get(user.id);
        if (own != null && !own.read) {
            own.read = true;
            emit("notes:read_receipt", note, note.authorId, user.id);
        }
        return ok(user).put("note_id", String.valueOf(note.id));
    }

    private static JSONObject pin(State.User user, Note note, boolean pinned) {
        if (pinned) note.pinnedBy.add(user.id); else note.pinnedBy.remove(user.id);
        emit("notes:pin_updated", note, user.id, user.id);
        return ok(user).put("note_id", String.valueOf(note.id)).put("is_pinned", pinned);
    }

    private static JSONObject comments(State.User user, Note note) {
        JSONArray rows = new JSONArray();
        for (Comment comment : note.comments) rows.put(commentRow(note, comment));
        return ok(user).put("note_id", String.valueOf(note.id)).put("comments", rows);
    }

    /** Marks the note's comments read for this user, all of them or those up to latest. */
    private static JSONObject commentsRead(State.User user, Note note, Long latest) {
        if (latest != null && note.comments.stream().noneMatch(c -> c.id == latest)) return failure("Unknown comment");
        for (Comment comment : note.comments) if (latest == null || comment.id <= latest) comment.readBy.add(user.id);
        return ok(user).put("note_id", String.valueOf(note.id));
    }

    private static Comment addComment(State.User user, Note note, String text, List<String> photos, String audio, Double duration) {
        Comment comment = new Comment();
        comment.id = nextComment++;
        comment.noteId = note.id;
        comment.authorId = user.id;
        comment.text = text == null || text.isBlank() ? null : text;
        comment.createdAt = now();
        comment.photos.addAll(photos);
        comment.audio = audio;
        comment.audioDuration = duration;
        comment.readBy.add(user.id);
        note.comments.add(comment);
        for (String id : participants(note)) if (!id.equals(user.id)) emit("notes:comment:new", note, id, user.id);
        return comment;
    }

    /**
     * Task actions of a recipient (take, complete, decline with a reason) and of the author
     * (approve, once a recipient completed). The task status follows the recipients' statuses.
     */
    private static JSONObject task(State.User user, Note note, String action, JSONObject data) {
        if (!note.task || note.taskStatus.equals("approved")) return failure("The note is not an open task");
        Recipient own = note.recipients.get(user.id);
        switch (action) {
            case "take" -> {
                if (own == null) return failure("Not a recipient");
                own.status = "in_progress";
                note.taskStatus = "in_progress";
            }
            case "complete" -> {
                if (own == null) return failure("Not a recipient");
                own.status = "completed";
                boolean all = note.recipients.values().stream().allMatch(r -> r.status.equals("completed"));
                note.taskStatus = all ? "pending_approval" : "in_progress";
            }
            case "decline" -> {
                String reason = data.optString("reason", "").trim();
                if (own == null || reason.isEmpty()) return failure("A reason is required");
                own.status = "pending";
                own.declineReason = reason;
                boolean busy = note.recipients.values().stream().anyMatch(r -> !r.status.equals("pending"));
                note.taskStatus = busy ? "in_progress" : "pending";
            }
            case "approve" -> {
                if (!note.authorId.equals(user.id) || note.recipients.values().stream().noneMatch(r -> r.status.equals("completed"))) {
                    return failure("Only the author approves a completed task");
                }
                note.taskStatus = "approved";
                note.completed = true;
            }
            default -> {
                return failure("Unknown action");
            }
        }
        for (String id : participants(note)) emit("notes:task_updated", note, id, user.id);
        JSONObject reply = ok(user).put("note_id", String.valueOf(note.id)).put("changed_by", user.id)
            .put("task_status", note.taskStatus).put("is_completed", note.completed);
        if (!action.equals("approve")) reply.put("executor_status", own.status);
        return reply;
    }

    private static JSONObject completion(State.User user, Note note, boolean completed) {
        note.completed = completed;
        for (String id : participants(note)) emit("notes:completion_updated", note, id, user.id);
        return ok(user).put("note_id", String.valueOf(note.id)).put("is_completed", completed);
    }

    private static JSONObject delete(State.User user, Note note) {
        if (!note.authorId.equals(user.id)) return failure("Only the author deletes a note");
        notes.remove(note.id);
        for (String id : participants(note)) emit("notes:deleted", note, id, user.id);
        return ok(user).put("note_id", String.valueOf(note.id));
    }

    /** Adds the active users of the organization not yet on the note; answers with those added. */
    private static JSONObject forward(State.User user, Note note, JSONArray ids) {
        if (ids == null || ids.isEmpty()) return failure("recipient_ids is required");
        JSONArray added = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            State.User target = state.users.get(String.valueOf(ids.opt(i)));
            if (target == null || !target.active || !target.organization.equals(note.org) || note.visibleTo(target.id)) continue;
            note.recipients.put(target.id, new Recipient(target.id));
            added.put(target.id);
            emit("notes:new", note, target.id, user.id);
        }
        for (String id : participants(note)) emit("notes:recipients_updated", note, id, user.id);
        return ok(user).put("note_id", String.valueOf(note.id)).put("changed_by", user.id).put("recipient_ids", added);
    }

    private static Set<String> participants(Note note) {
        Set<String> ids = new LinkedHashSet<>();
        ids.add(note.authorId);
        ids.addAll(note.recipients.keySet());
        return ids;
    }

    /** A notes:* event to one user's sockets, naming that user. */
    private static void emit(String event, Note note, String userId, String changedBy) {
        server.getRoomOperations("user:" + userId).sendEvent(event, new JSONObject()
            .put("user_id", userId).put("note_id", String.valueOf(note.id)).put("changed_by", changedBy)
            .put("org_code", note.org).toMap());
    }

    // ---- REST: /api/notes/verified/* --------------------------------------------------------

    /** Answers /api/notes/verified/comments/{note} and /api/notes/verified/media/{note}; null for other paths. */
    static FullHttpResponse rest(Api.Request req) {
        Matcher comments = Pattern.compile("/api/notes/verified/comments/([^/]+)").matcher(req.path());
        Matcher media = Pattern.compile("/api/notes/verified/media/([^/]+)").matcher(req.path());
        if (!comments.matches() && !media.matches()) return null;
        synchronized (state) {
            String header = req.header("Authorization");
            State.Session session = header == null || !header.startsWith("Bearer ") ? null : state.session(header.substring(7), "chat");
            State.User user = session == null ? null : state.users.get(session.userId());
            if (user == null || !user.active) throw new Api.Failure(401, "Chat session expired");
            String orgCode = req.header("X-Org-Code");
            if (orgCode != null && !orgCode.equals(user.organization)) throw new Api.Failure(403, "Wrong organization");
            if (comments.matches()) {
                if (!req.method().equals("POST")) throw new Api.Failure(404, "Use POST");
                Note note = note(user, new JSONObject().put("note_id", comments.group(1)));
                return json(201, verifiedComment(user, note, req));
            }
            Note note = note(user, new JSONObject().put("note_id", media.group(1)));
            return media(note, req.param("reference"), req.param("comment_id"));
        }
    }

    private static JSONObject verifiedComment(State.User user, Note note, Api.Request req) {
        Map<String, List<Part>> parts = multipart(req);
        String text = parts.containsKey("text") ? parts.get("text").get(0).text() : "";
        Double duration = null;
        if (parts.containsKey("audio_duration")) {
            try {
                duration = Double.parseDouble(parts.get("audio_duration").get(0).text());
            } catch (NumberFormatException e) {
                throw new Api.Failure(400, "Bad audio_duration");
            }
        }
        List<Part> photos = parts.getOrDefault("photos", List.of());
        List<Part> audio = parts.getOrDefault("audio", List.of());
        if (photos.isEmpty() && audio.isEmpty() || photos.size() > 5 || audio.size() > 1) throw new Api.Failure(400, "Photos or a voice message are required");
        if (audio.isEmpty() != (duration == null)) throw new Api.Failure(400, "A voice message needs its duration");
        List<String> photoRefs = new ArrayList<>();
        for (Part photo : photos) photoRefs.add(store("photos", photo));
        String audioRef = audio.isEmpty() ? null : store("audio", audio.get(0));
        Comment comment = addComment(user, note, text, photoRefs, audioRef, duration);
        return new JSONObject().put("success", true).put("org_code", note.org).put("comment", commentRow(note, comment));
    }

    private static String store(String scope, Part part) {
        String name = part.fileName == null ? "" : part.fileName;
        String extension = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : (scope.equals("audio") ? "m4a" : "jpg");
        if (!extension.matches("[A-Za-z0-9]{2,5}")) throw new Api.Failure(400, "Bad file name");
        String reference = "/uploads/notes/" + scope + "/" + UUID.randomUUID().toString().replace("-", "") + "." + extension;
        media.put(reference, part.bytes);
        return reference;
    }

    private static FullHttpResponse media(Note note, String reference, String commentId) {
        Matcher matcher = reference == null ? null : REFERENCE.matcher(reference);
        if (matcher == null || !matcher.matches()) throw new Api.Failure(404, "Unknown media");
        boolean owned;
        if (commentId == null) {
            owned = note.photos.contains(reference) || reference.equals(note.audio);
        } else {
            owned = note.comments.stream().anyMatch(c -> String.valueOf(c.id).equals(commentId)
                && (c.photos.contains(reference) || reference.equals(c.audio)));
        }
        byte[] bytes = media.get(reference);
        if (!owned || bytes == null) throw new Api.Failure(404, "Unknown media");
        String type = switch (matcher.group(2).toLowerCase()) {
            case "png" -> "image/png";
            case "webp" -> "image/webp";
            case "m4a", "mp4" -> "audio/mp4";
            default -> matcher.group(1).equals("audio") ? "audio/mp4" : "image/jpeg";
        };
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, Unpooled.wrappedBuffer(bytes));
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, type);
        response.headers().set(HttpHeaderNames.CONTENT_LENGTH, bytes.length);
        return response;
    }

    private static FullHttpResponse json(int status, JSONObject body) {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
            HttpResponseStatus.valueOf(status), Unpooled.wrappedBuffer(bytes));
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=UTF-8");
        response.headers().set(HttpHeaderNames.CONTENT_LENGTH, bytes.length);
        return response;
    }

    // ---- multipart/form-data ----------------------------------------------------------------

    record Part(String fileName, byte[] bytes) {
        String text() {
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    private static Map<String, List<Part>> multipart(Api.Request req) {
        String type = req.header("Content-Type");
        Matcher boundary = type == null ? null : Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (boundary == null || !boundary.find()) throw new Api.Failure(400, "A multipart body is required");
        byte[] body = req.body();
        byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, List<Part>> parts = new LinkedHashMap<>();
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;
            int next = indexOf(body, delimiter, start);
            if (next < 0) throw new Api.Failure(400, "Unterminated multipart body");
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd < 0 || headersEnd > next) throw new Api.Failure(400, "Bad multipart part");
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) throw new Api.Failure(400, "Bad multipart part");
            int contentStart = headersEnd + 4;
            int contentEnd = next - 2;
            byte[] content = java.util.Arrays.copyOfRange(body, contentStart, Math.max(contentStart, contentEnd));
            parts.computeIfAbsent(name.group(1), k -> new ArrayList<>()).add(new Part(file.find() ? file.group(1) : null, content));
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String now() {
        return OffsetDateTime.now(ZoneOffset.UTC).withNano(0).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }
}
