/*
 * Stand-in for the TukTuk backend's server at https://rides.example (REST and Socket.IO on one origin) and for
 * the OSRM router at https://router.project-osrm.org: netty-socketio with TLS on 127.0.0.1:443 (the test JVM
 * maps both names there and trusts target/stub-tls.p12), started in-process by the tests and the start.
 * The routes and data are StubState's.
 */
package com.pribevex.tuktuk.stub;

import com.corundumstudio.socketio.AuthTokenResult;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.namespace.Namespace;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.multipart.Attribute;
import io.netty.handler.codec.http.multipart.DefaultHttpDataFactory;
import io.netty.handler.codec.http.multipart.FileUpload;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {
    /** Holds the running server's stop action, so a server started from another Robolectric sandbox is stopped first. */
    private static final String RUNNING = "com.pribevex.tuktuk.stub.running";
    private static SocketIOServer io;
    private static Runnable stopper;
    private static volatile StubState state;

    private StubServer() {}

    /** Starts the server on 127.0.0.1:443 unless it already runs; the state keeps the settings file's values. */
    public static synchronized void start() {
        Object running = System.getProperties().get(RUNNING);
        if (io != null && running == stopper) return;
        if (running instanceof Runnable) ((Runnable) running).run();
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(443);
        config.setKeyStoreFormat("PKCS12");
        try {
            config.setKeyStore(new FileInputStream(System.getProperty("stub.keystore")));
        } catch (IOException e) {
            throw new IllegalStateException("stub.keystore", e);
        }
        config.setKeyStorePassword(System.getProperty("stub.password"));
        config.setMaxHttpContentLength(16 << 20);
        config.getSocketConfig().setReuseAddress(true);
        SocketIOServer server = new SocketIOServer(config);
        server.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override protected void addSocketioHandlers(ChannelPipeline pipeline) {
                super.addSocketioHandlers(pipeline);
                pipeline.addAfter(HTTP_ENCODER, "stubRest", new Rest());
            }
        });
        server.getNamespace(Namespace.DEFAULT_NAME).addAuthTokenListener((auth, client) -> {
            Object token = auth instanceof Map ? ((Map<?, ?>) auth).get("token") : null;
            String user = state.userOfToken(token == null ? "" : token.toString());
            if (user != null) client.set("user", user);
            return user != null || state.demo() ? AuthTokenResult.AuthTokenResultSuccess : new AuthTokenResult(false, Map.of("message", "unauthorized"));
        });
        server.addEventListener("join:user", String.class, (client, id, ack) -> {
            if (state.mayJoinUser(client.get("user"), id)) client.joinRoom("user:" + id);
        });
        server.addEventListener("join:trip", String.class, (client, id, ack) -> {
            if (state.mayJoinTrip(client.get("user"), id)) client.joinRoom("trip:" + id);
        });
        server.addEventListener("join:drivers", Object.class, (client, none, ack) -> {
            if (state.mayJoinDrivers(client.get("user"))) client.joinRoom("drivers");
        });
        if (state == null) state = new StubState(StubServer::emit);
        server.start();
        io = server;
        stopper = () -> stop(server);
        System.getProperties().put(RUNNING, stopper);
    }

    private static synchronized void stop(SocketIOServer server) {
        server.stop();
        if (io == server) io = null;
    }

    /** Starts the server if needed, drops every socket and all data, and sets the settings tests vary. */
    public static synchronized StubState reset(boolean demo, boolean smsOtp, boolean manualApproval) {
        start();
        for (SocketIOClient client : io.getAllClients()) client.disconnect();
        StubState fresh = new StubState(StubServer::emit);
        try {
            fresh.configure(demo, smsOtp, manualApproval);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        state = fresh;
        return fresh;
    }

    public static StubState state() { return state; }

    /** Runs a route (path with its query) as the given user, or as nobody when asUser is null. */
    public static JSONObject call(String method, String pathAndQuery, JSONObject body, String asUser) throws JSONException {
        QueryStringDecoder uri = new QueryStringDecoder(pathAndQuery);
        return state.call(method, uri.path(), firstValues(uri.parameters()), body, asUser);
    }

    private static Map<String, String> firstValues(Map<String, List<String>> parameters) {
        Map<String, String> out = new HashMap<>();
        parameters.forEach((key, values) -> out.put(key, values.get(0)));
        return out;
    }

    private static void emit(String event, Map<String, Object> payload, String... rooms) {
        Set<SocketIOClient> to = new LinkedHashSet<>();
        for (String room : rooms) to.addAll(io.getRoomOperations(room).getClients());
        for (SocketIOClient client : to) client.sendEvent(event, payload);
    }

    /** Answers every HTTP request outside /socket.io from the state. */
    private static final class Rest extends ChannelInboundHandlerAdapter {
        @Override public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            if (!(msg instanceof FullHttpRequest) || ((FullHttpRequest) msg).uri().startsWith("/socket.io")) {
                ctx.fireChannelRead(msg);
                return;
            }
            FullHttpRequest request = (FullHttpRequest) msg;
            try {
                StubState.Reply reply = answer(request);
                DefaultFullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                        HttpResponseStatus.valueOf(reply.status), Unpooled.wrappedBuffer(reply.bytes));
                response.headers().set(HttpHeaderNames.CONTENT_TYPE, reply.type).setInt(HttpHeaderNames.CONTENT_LENGTH, reply.bytes.length);
                if (HttpUtil.isKeepAlive(request)) ctx.writeAndFlush(response);
                else ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
            } finally {
                request.release();
            }
        }

        private static StubState.Reply answer(FullHttpRequest request) throws IOException {
            QueryStringDecoder uri = new QueryStringDecoder(request.uri());
            JSONObject body = new JSONObject();
            Map<String, byte[]> files = new HashMap<>();
            try {
                if (request.headers().get(HttpHeaderNames.CONTENT_TYPE, "").startsWith("multipart/")) {
                    HttpPostRequestDecoder decoder = new HttpPostRequestDecoder(new DefaultHttpDataFactory(false), request);
                    try {
                        for (InterfaceHttpData data : decoder.getBodyHttpDatas()) {
                            if (data instanceof FileUpload) files.put(data.getName(), ((FileUpload) data).get());
                            else if (data instanceof Attribute) body.put(data.getName(), ((Attribute) data).getValue());
                        }
                    } finally {
                        decoder.destroy();
                    }
                } else {
                    String text = request.content().toString(StandardCharsets.UTF_8);
                    if (!text.trim().isEmpty()) body = new JSONObject(text);
                }
            } catch (JSONException | HttpPostRequestDecoder.ErrorDataDecoderException e) {
                return new StubState.Reply(400, "application/json", "{\"error\":\"invalid_body\"}".getBytes(StandardCharsets.UTF_8));
            }
            String auth = request.headers().get(HttpHeaderNames.AUTHORIZATION, "");
            return state.handle(new StubState.Request(request.method().name(), request.headers().get(HttpHeaderNames.HOST, ""), uri.path(),
                    firstValues(uri.parameters()), auth.startsWith("Bearer ") ? auth.substring(7).trim() : "", body, files));
        }
    }
}
