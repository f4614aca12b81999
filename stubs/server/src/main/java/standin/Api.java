package standin;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The HTTP side of the stand-in: {base}/index.php?route=… (and the pilot entry, any other *.php),
 * {base}/api/…, answered with the envelope {"success": true, "data": {…}} or an error body
 * {"success": false, "error": "…"} under the status the app maps (401 credentials, 403/404 denied,
 * 409 conflict, 5xx unavailable). Requests for /socket.io pass on to the socket.io handlers.
 */
@ChannelHandler.Sharable
final class Api extends ChannelInboundHandlerAdapter {

    /** An answer other than success: its status and the error text put in the body. */
    static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One request as the routes see it. */
    record Request(String method, String path, Map<String, List<String>> params, HttpHeaders headers, byte[] body) {
        String param(String name) {
            List<String> values = params.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        String header(String name) {
            String value = headers.get(name);
            return value == null || value.isBlank() ? null : value.trim();
        }

        JSONObject json() {
            if (body.length == 0) throw new Failure(400, "A JSON body is required");
            try {
                return new JSONObject(new String(body, StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new Failure(400, "The body is not valid JSON");
            }
        }
    }

    private final State state;
    private final LiveLink live;
    /** The sync/getTableFileDate reads per organization (standin/tableFileReads). */
    private final Map<String, Integer> tableFileReads = new java.util.HashMap<>();

    Api(State state, LiveLink live) {
        this.state = state;
        this.live = live;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (!(msg instanceof FullHttpRequest request)) {
            ctx.fireChannelRead(msg);
            return;
        }
        QueryStringDecoder decoder = new QueryStringDecoder(request.uri());
        if (decoder.path().startsWith("/socket.io")) {
            ctx.fireChannelRead(msg);
            return;
        }
        FullHttpResponse response;
        try {
            Request req = new Request(request.method().name(), decoder.path(), decoder.parameters(),
                request.headers(), ByteBufUtil.getBytes(request.content()));
            response = respond(req);
            System.out.printf("%s %s %s%s -> %d%n", Instant.now(), req.method(), req.path(),
                req.param("route") == null ? "" : "?route=" + req.param("route"), response.status().code());
        } finally {
            request.release();
        }
        boolean keepAlive = HttpUtil.isKeepAlive(request);
        HttpUtil.setKeepAlive(response, keepAlive);
        var future = ctx.writeAndFlush(response);
        if (!keepAlive) future.addListener(ChannelFutureListener.CLOSE);
    }

    private FullHttpResponse respond(Request req) {
        try {
            FullHttpResponse home = HomeRoutes.http(req, state); if (home != null) return home;
            FullHttpResponse messenger = MessengerRoutes.http(req, state); if (messenger != null) return messenger;
            FullHttpResponse workbook = ArchiveRoutes.http(req, state, this); if (workbook != null) return workbook;
            FullHttpResponse catalogPhoto = CatalogRoutes.http(req, state, this); if (catalogPhoto != null) return catalogPhoto;
            FullHttpResponse illiquidsPhoto = IlliquidsRoutes.http(req); if (illiquidsPhoto != null) return illiquidsPhoto;
            FullHttpResponse culinaryPhoto = CulinaryRoutes.http(req, state); if (culinaryPhoto != null) return culinaryPhoto;
            FullHttpResponse storefrontPhoto = StorefrontRoutes.http(req); if (storefrontPhoto != null) return storefrontPhoto;
            FullHttpResponse clusterPhoto = AnalyticsRoutes.http(req); if (clusterPhoto != null) return clusterPhoto;
            JSONObject data;
            int status = 200;
            if (req.path().endsWith(".php")) {
                String route = req.param("route");
                if (route == null) throw new Failure(404, "No route");
                data = route(route, req);
                if (route.equals("organizations/nativeCreate") || route.equals("users/create")) status = 201;
            } else {
                FullHttpResponse notes = NotesRoutes.rest(req);
                if (notes != null) return notes;
                throw new Failure(404, "Not found: " + req.path());
            }
            return json(status, new JSONObject().put("success", true).put("data", data));
        } catch (CatalogRoutes.Binary binary) {
            FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, Unpooled.wrappedBuffer(binary.body));
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/octet-stream");
            response.headers().set(HttpHeaderNames.CONTENT_LENGTH, binary.body.length);
            return response;
        } catch (Failure failure) {
            return json(failure.status, new JSONObject().put("success", false).put("error", failure.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            return json(500, new JSONObject().put("success", false).put("error", "Internal error"));
        }
    }

    private static FullHttpResponse json(int status, JSONObject body) {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
            HttpResponseStatus.valueOf(status), Unpooled.wrappedBuffer(bytes));
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=UTF-8");
        response.headers().set(HttpHeaderNames.CONTENT_LENGTH, bytes.length);
        return response;
    }

    private JSONObject route(String route, Request req) {
        synchronized (state) {
            return switch (route) {
                case "auth/login" -> login(req);
                case "auth/rootLogin" -> rootLogin(req);
                case "auth/rootProfile" -> state.profile(platformRoot(req));
                case "auth/me" -> me(req);
                case "auth/branding" -> branding(req);
                case "stores/index" -> stores(req);
                case "rolePermissions/index" -> rolePermissions(req);
                case "sync/getTableFileDate" -> tableFileDate(req);
                case "users/switchOwnRole" -> switchOwnRole(req);
                case "standin/outage" -> StandInServer.Outage.start(req);
                // The push tokens a user's app registered over the socket (push:register), as Firebase's sender would read them.
                case "standin/pushTokens" -> {
                    State.User user = req.param("user") == null ? null : state.users.get(req.param("user"));
                    yield new JSONObject().put("tokens", user == null ? new JSONObject() : new JSONObject(user.pushTokens));
                }
                // An analytics import of an organization ended (analytics:ready to its account sockets), and its readiness reads so far.
                case "standin/analyticsReady" -> {
                    State.Organization org = state.organizations.get(String.valueOf(req.param("org")));
                    if (org == null) throw new Failure(404, "Unknown organization");
                    live.analyticsReady(org.code);
                    yield new JSONObject().put("org_code", org.code);
                }
                case "standin/tableFileReads" -> new JSONObject().put("reads", tableFileReads.getOrDefault(String.valueOf(req.param("org")), 0));
                default -> {
                    if ((Object) ArchiveRoutes.route(route, req, state, this) instanceof JSONObject archive) yield archive;
                    if ((Object) NoSalesRoutes.route(route, req, state, this) instanceof JSONObject noSales) yield noSales;
                    if ((Object) CulinaryRoutes.route(route, req, state, this) instanceof JSONObject culinary) yield culinary;
                    if ((Object) AdminRoutes.route(route, req, state, this) instanceof JSONObject admin) yield admin;
                    if ((Object) StorefrontRoutes.route(route, req, state, this) instanceof JSONObject storefronts) yield storefronts;
                    if ((Object) IlliquidsRoutes.route(route, req, state, this) instanceof JSONObject illiquids) yield illiquids;
                    if ((Object) AnalyticsRoutes.route(route, req, state, this) instanceof JSONObject analytics) yield analytics;
                    if ((Object) WarehouseRoutes.route(route, req, state, this) instanceof JSONObject warehouse) yield warehouse;
                    if (route.startsWith("users/permissions/")) yield userPermissions(req, route.substring("users/permissions/".length()));
                    JSONObject catalog = CatalogRoutes.route(route, req, state);
                    if (catalog != null) yield catalog;
                    throw new Failure(404, "Unknown route " + route);
                }
            };
        }
    }

    // ---- sessions -------------------------------------------------------------------------

    /** The signed-in organization user behind the session headers, or a 401/403 failure. */
    State.User actingUser(Request req) {
        String id = req.header("X-Acting-User-Id");
        String token = req.header("X-Culinary-Session");
        if (id == null || token == null) throw new Failure(401, "Not signed in");
        State.Session session = state.session(token, "native");
        State.User user = state.users.get(id);
        if (session == null || user == null || !session.userId().equals(user.id)) throw new Failure(401, "Session expired");
        String username = req.header("X-Acting-User");
        if (username != null && !username.equalsIgnoreCase(user.username)) throw new Failure(403, "Session belongs to another user");
        String orgCode = req.header("X-Org-Code");
        if (orgCode != null && !orgCode.equals(user.organization)) throw new Failure(403, "Wrong organization");
        State.Organization org = state.organizations.get(user.organization);
        if (org == null || !org.active) throw new Failure(403, "Organization is not active");
        if (!user.active) throw new Failure(403, "Account is disabled");
        user.lastSeenAt = Instant.now().toString();
        return user;
    }

    /** The platform root behind X-Platform-Session, or 401. */
    State.User platformRoot(Request req) {
        State.Session session = state.session(req.header("X-Platform-Session"), "platform");
        if (session == null || !session.userId().equals(state.root.id)) throw new Failure(401, "Platform session expired");
        return state.root;
    }

    // ---- auth/* ------------------------------------------------------------------------------

    private JSONObject login(Request req) {
        JSONObject body = req.json();
        String username = body.optString("username", "").trim();
        String password = body.optString("password", "");
        if (username.isEmpty() || password.isEmpty()) throw new Failure(401, "Enter username and password");
        State.User user = state.userByUsername(username);
        if (user == null || !user.password.equals(password)) throw new Failure(401, "Wrong username or password");
        String orgCode = req.header("X-Org-Code");
        if (orgCode != null && !orgCode.equals(user.organization)) throw new Failure(403, "Wrong organization");
        State.Organization org = state.organizations.get(user.organization);
        if (org == null || !org.active) throw new Failure(403, "Organization is not active");
        if (!user.active) throw new Failure(403, "Account is disabled");
        user.appVersion = body.optString("app_version", user.appVersion);
        user.lastSeenAt = Instant.now().toString();
        JSONObject data = new JSONObject()
            .put("user", state.profile(user))
            .put("branding", org.branding())
            .put("org_code", org.code)
            .put("culinary_session", state.issue("native", user).token());
        if (body.optBoolean("chat_session_supported")) data.put("chat_session", state.issue("chat", user).token());
        return data;
    }

    private JSONObject rootLogin(Request req) {
        JSONObject body = req.json();
        String username = body.optString("username", "").trim();
        String password = body.optString("password", "");
        if (username.isEmpty() || password.isEmpty()) throw new Failure(401, "Enter username and password");
        if (!username.equalsIgnoreCase(state.root.username) || !state.root.password.equals(password)) {
            throw new Failure(401, "Wrong username or password");
        }
        if (!body.optBoolean("platform_session_supported")) throw new Failure(403, "Platform session required");
        state.root.lastSeenAt = Instant.now().toString();
        return new JSONObject()
            .put("user", state.profile(state.root))
            .put("platform_session", state.issue("platform", state.root).token());
    }

    private JSONObject me(Request req) {
        State.User user = actingUser(req);
        String username = req.param("username");
        if (username == null || !username.trim().equalsIgnoreCase(user.username)) throw new Failure(403, "Profile of another user");
        return state.profile(user);
    }

    private JSONObject branding(Request req) {
        String code = req.param("org_code");
        if (code == null) throw new Failure(404, "org_code is required");
        if (req.header("X-Acting-User-Id") != null) {
            if (!actingUser(req).organization.equals(code)) throw new Failure(403, "Wrong organization");
        } else {
            String orgCode = req.header("X-Org-Code");
            if (orgCode != null && !orgCode.equals(code)) throw new Failure(403, "Wrong organization");
        }
        State.Organization org = state.organizations.get(code);
        if (org == null) throw new Failure(404, "Unknown organization");
        if (!org.active) throw new Failure(403, "Organization is not active");
        return new JSONObject().put("org_code", org.code).put("branding", org.branding());
    }

    // ---- what a fresh session reads next ----------------------------------------------------

    private JSONObject stores(Request req) {
        State.Organization org = state.organizations.get(actingUser(req).organization);
        JSONArray stores = new JSONArray();
        org.stores.forEach((code, title) -> stores.put(new JSONObject().put("code", code).put("title", title)));
        return new JSONObject().put("org_code", org.code).put("stores", stores);
    }

    /** Per-role permission overrides of the organization; [] when none are configured. */
    private JSONObject rolePermissions(Request req) {
        State.Organization org = state.organizations.get(actingUser(req).organization);
        Object permissions = org.rolePermissions.isEmpty() ? new JSONArray() : new JSONObject(org.rolePermissions.toString());
        return new JSONObject().put("org_code", org.code).put("permissions", permissions);
    }

    /** Field visibility of one user of the caller's organization; [] means every field is visible. */
    private JSONObject userPermissions(Request req, String id) {
        State.User user = actingUser(req);
        State.User target = state.users.get(id);
        if (target == null || !target.organization.equals(user.organization)) throw new Failure(404, "Unknown user");
        Object permissions = target.fieldPermissions.isEmpty() ? new JSONArray() : new JSONObject(target.fieldPermissions.toString());
        return new JSONObject().put("permissions", permissions);
    }

    /** This stand-in serves the catalog from its state, not from an uploaded table file. */
    private JSONObject tableFileDate(Request req) {
        State.User user = actingUser(req);
        tableFileReads.merge(user.organization, 1, Integer::sum);
        return new JSONObject().put("org_code", user.organization).put("uses_table_file", false).put("is_importing", false);
    }

    /**
     * PUT users/switchOwnRole {role, storeCode}: an admin-flagged user changes its own role and
     * store. A non-root may not take root or systemAnalyst, and a systemAnalyst may not switch.
     * The old sessions end; new ones come back with the changed user.
     */
    private JSONObject switchOwnRole(Request req) {
        if (!req.method().equals("PUT")) throw new Failure(404, "Use PUT");
        State.User user = actingUser(req);
        JSONObject body = req.json();
        String role = body.optString("role", "").trim();
        String storeCode = body.isNull("storeCode") ? null : body.optString("storeCode", "").trim();
        if (storeCode != null && storeCode.isEmpty()) storeCode = null;
        if (!user.admin) throw new Failure(403, "Role switching is not allowed for this account");
        if (!ROLES.contains(role)) throw new Failure(400, "Unknown role");
        if (!user.role.equals("root") && (user.role.equals("systemAnalyst") || role.equals("root") || role.equals("systemAnalyst"))) {
            throw new Failure(403, "This role cannot be taken");
        }
        State.Organization org = state.organizations.get(user.organization);
        if (storeCode != null && !org.stores.containsKey(storeCode)) throw new Failure(400, "Unknown store");
        boolean chat = state.session(req.header("X-Chat-Session"), "chat") != null;
        user.role = role;
        user.storeCode = storeCode;
        state.revokeAll(user);
        JSONObject data = new JSONObject()
            .put("user", state.profile(user))
            .put("culinary_session", state.issue("native", user).token());
        if (chat) data.put("chat_session", state.issue("chat", user).token());
        live.profileUpdated(user);
        return data;
    }

    private static final java.util.Set<String> ROLES = java.util.Set.of("root", "director", "systemAnalyst", "manager",
        "accountant", "categoryManager", "admin", "seller", "warehouse", "chef", "sousChef");
}
