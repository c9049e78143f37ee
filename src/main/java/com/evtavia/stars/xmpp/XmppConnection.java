package com.evtavia.stars.xmpp;

import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import com.brivania.common.MainApplication;
import com.evtavia.stars.StarsApplication;
import com.evtavia.stars.entities.Account;
import com.evtavia.stars.utils.AppData;
import com.evtavia.stars.xml.Element;
import com.evtavia.stars.xml.XmlReader;
import com.evtavia.stars.xmpp.sasl.ScramSha1;
import com.evtavia.stars.xmpp.stanzas.IqPacket;
import com.evtavia.stars.xmpp.stanzas.MessagePacket;
import com.evtavia.stars.xmpp.stanzas.PresencePacket;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * One account's client-to-server XMPP stream, over TCP or, when isWebSocketEnabled, over a
 * WebSocket to WEBSOCKET_URL (RFC 7395: one element per frame, open/close instead of the stream
 * tags). connect() blocks: it opens the connection, logs in (STARTTLS when the server offers
 * it, SASL SCRAM-SHA-1 or PLAIN, resource binding, session), sends the initial presence and then
 * hands every stanza to the listeners until the stream ends. Account.State follows each step. Stanzas given while the session is not bound are
 * dropped.
 */
public class XmppConnection {

    private static final String TAG = "XmppConnection";
    private static final String NS_TLS = "urn:ietf:params:xml:ns:xmpp-tls";
    private static final String NS_SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
    private static final String NS_BIND = "urn:ietf:params:xml:ns:xmpp-bind";
    private static final String NS_SESSION = "urn:ietf:params:xml:ns:xmpp-session";
    private static final String NS_FRAMING = "urn:ietf:params:xml:ns:xmpp-framing";

    private final Account account;
    private final String host;
    /**
     * "ssl": TLS from the first byte on SSL_PORT; "tls": STARTTLS required, on TLS_PORT; else
     * XMPP_PORT_CLEAR, with STARTTLS when the server offers it.
     */
    private final String connectionType;
    private final int port;
    /** Null for TCP. */
    private final String webSocketUrl;
    private final int timeoutMillis;
    private final int attempts;
    private final Map<String, OnIqPacketReceived> callbacks = new HashMap<>();
    private final AtomicInteger nextId = new AtomicInteger();

    private volatile Socket socket;
    private volatile WebSocket webSocket;
    private volatile boolean closing;
    private volatile boolean bound;
    private OutputStream out;
    private XmlReader reader;
    private boolean authenticated;
    private ScramSha1 scram;

    private OnMessagePacketReceived messageListener;
    private OnPresencePacketReceived presenceListener;
    private OnIqPacketReceived unregisteredIqListener;
    private OnStatusChanged statusListener;
    private OnBindListener bindListener;

    public XmppConnection(Account account) {
        this.account = account;
        this.host = MainApplication.XMPP_SERVER;
        this.connectionType = AppData.getConnectionType(MainApplication.getInstance());
        if ("ssl".equals(connectionType)) {
            this.port = (int) StarsApplication.SSL_PORT;
        } else if ("tls".equals(connectionType)) {
            this.port = (int) StarsApplication.TLS_PORT;
        } else {
            this.port = StarsApplication.XMPP_PORT_CLEAR;
        }
        this.webSocketUrl = MainApplication.isWebSocketEnabled ? StarsApplication.WEBSOCKET_URL : null;
        this.timeoutMillis = StarsApplication.CONNECTION_TIMEOUT * 1000;
        this.attempts = Math.max(1, StarsApplication.RETRY_COUNT);
    }

    /**
     * Runs the connection on the calling thread until the stream ends or disconnect() is called.
     * A login that fails for another reason than the password is tried again, RETRY_COUNT times
     * in all.
     */
    public void connect() {
        boolean reached = false;
        for (int attempt = 1; !closing; attempt++) {
            changeStatus(Account.State.CONNECTING);
            authenticated = false;
            boolean retry = false;
            try {
                if (webSocketUrl != null) {
                    openWebSocket();
                } else {
                    Socket plain = new Socket();
                    socket = plain;
                    plain.connect(new InetSocketAddress(host, port), timeoutMillis);
                    plain.setSoTimeout(timeoutMillis);
                    if ("ssl".equals(connectionType)) {
                        socket = startTls(plain);
                    }
                }
                startStream();
                reached = true;
                Element element;
                while ((element = reader.readElement()) != null) {
                    process(element);
                }
            } catch (UnauthorizedException e) {
                closeSocket();
                if (!closing) {
                    changeStatus(Account.State.UNAUTHORIZED);
                }
                return;
            } catch (IOException | XmlPullParserException | GeneralSecurityException e) {
                if (!closing) {
                    Log.d(TAG, account.getJid() + ": connection failed: " + e);
                }
                retry = account.getStatus() != Account.State.ONLINE;
            }
            closeSocket();
            if (!retry || attempt >= attempts) {
                break;
            }
            SystemClock.sleep(1000);
        }
        if (!closing) {
            changeStatus(reached ? Account.State.OFFLINE : Account.State.SERVER_NOT_FOUND);
        }
    }

    /**
     * Ends the stream (force: without closing it politely first) and sets the account OFFLINE.
     */
    public void disconnect(boolean force) {
        closing = true;
        if (!force && bound) {
            send(webSocket == null ? "</stream:stream>"
                    : new Element("close").setAttribute("xmlns", NS_FRAMING).toString());
        }
        closeSocket();
        changeStatus(Account.State.OFFLINE);
    }

    public void sendMessagePacket(MessagePacket packet) {
        if (bound) {
            sendStanza(packet);
        }
    }

    public void sendPresencePacket(PresencePacket packet) {
        if (bound) {
            sendStanza(packet);
        }
    }

    /**
     * Sends the iq with a new id unless it has one (an answer keeps the request's). The callback,
     * if any, gets the result or error with that id.
     */
    public void sendIqPacket(IqPacket packet, OnIqPacketReceived callback) {
        if (bound) {
            sendIq(packet, callback);
        }
    }

    public void setOnMessagePacketReceivedListener(OnMessagePacketReceived listener) {
        this.messageListener = listener;
    }

    public void setOnPresencePacketReceivedListener(OnPresencePacketReceived listener) {
        this.presenceListener = listener;
    }

    public void setOnUnregisteredIqPacketReceivedListener(OnIqPacketReceived listener) {
        this.unregisteredIqListener = listener;
    }

    public void setOnStatusChangedListener(OnStatusChanged listener) {
        this.statusListener = listener;
    }

    public void setOnBindListener(OnBindListener listener) {
        this.bindListener = listener;
    }

    private void process(Element element) throws IOException, GeneralSecurityException, UnauthorizedException {
        switch (element.getName()) {
            case "stream:features":
                processFeatures(element);
                break;
            case "proceed":
                socket = startTls(socket);
                startStream();
                break;
            case "challenge":
                send(new Element("response").setAttribute("xmlns", NS_SASL)
                        .setContent(scram.respond(element.getContent())).toString());
                break;
            case "success":
                if (scram != null && !scram.verify(element.getContent())) {
                    throw new GeneralSecurityException("the server could not prove it knows the account");
                }
                authenticated = true;
                startStream();
                break;
            case "failure":
                if (NS_SASL.equals(element.getAttribute("xmlns"))) {
                    throw new UnauthorizedException();
                }
                throw new IOException("STARTTLS refused");
            case "iq":
                processIq(new IqPacket(element));
                break;
            case "message":
                if (messageListener != null) {
                    messageListener.onMessagePacketReceived(account, new MessagePacket(element));
                }
                break;
            case "presence":
                if (presenceListener != null) {
                    presenceListener.onPresencePacketReceived(account, new PresencePacket(element));
                }
                break;
            case "stream:error":
                throw new IOException("stream error " + element);
            default:
                Log.d(TAG, "ignored " + element.getName());
        }
    }

    private void processFeatures(Element features) throws IOException {
        Element mechanisms = features.findChild("mechanisms", NS_SASL);
        if (features.findChild("starttls", NS_TLS) != null && !(socket instanceof SSLSocket)) {
            send(new Element("starttls").setAttribute("xmlns", NS_TLS).toString());
        } else if ("tls".equals(connectionType) && webSocket == null && !(socket instanceof SSLSocket)) {
            throw new IOException("the server offers no STARTTLS");
        } else if (!authenticated && mechanisms != null) {
            authenticate(mechanisms);
        } else if (authenticated && features.findChild("bind", NS_BIND) != null) {
            boolean sessionOffered = features.findChild("session", NS_SESSION) != null;
            IqPacket iq = new IqPacket(IqPacket.TYPE.SET);
            iq.addChild("bind", NS_BIND);
            sendIq(iq, (a, result) -> {
                if (result.getType() != IqPacket.TYPE.RESULT) {
                    closeSocket();
                } else if (sessionOffered) {
                    IqPacket session = new IqPacket(IqPacket.TYPE.SET);
                    session.addChild("session", NS_SESSION);
                    sendIq(session, (b, sessionResult) -> onBound());
                } else {
                    onBound();
                }
            });
        }
    }

    private void authenticate(Element mechanisms) throws IOException {
        boolean scramOffered = false;
        boolean plainOffered = false;
        for (Element mechanism : mechanisms.getChildren()) {
            scramOffered |= "SCRAM-SHA-1".equals(mechanism.getContent());
            plainOffered |= "PLAIN".equals(mechanism.getContent());
        }
        String username = account.getJid().getLocalpart();
        Element auth = new Element("auth").setAttribute("xmlns", NS_SASL);
        if (scramOffered) {
            scram = new ScramSha1(username, account.getPassword());
            auth.setAttribute("mechanism", "SCRAM-SHA-1").setContent(scram.clientFirst());
        } else if (plainOffered) {
            scram = null;
            byte[] plain = ("\u0000" + username + "\u0000" + account.getPassword()).getBytes(StandardCharsets.UTF_8);
            auth.setAttribute("mechanism", "PLAIN").setContent(Base64.encodeToString(plain, Base64.NO_WRAP));
        } else {
            throw new IOException("no SASL mechanism in common");
        }
        send(auth.toString());
    }

    private void onBound() {
        try {
            if (socket != null) {
                socket.setSoTimeout(0);
            }
        } catch (SocketException e) {
            return; // the socket is closed; the read loop ends by itself
        }
        bound = true;
        changeStatus(Account.State.ONLINE);
        if (bindListener != null) {
            bindListener.onBind(account);
        }
        sendPresencePacket(new PresencePacket());
    }

    private void processIq(IqPacket packet) {
        OnIqPacketReceived callback = null;
        if (packet.getType() == IqPacket.TYPE.RESULT || packet.getType() == IqPacket.TYPE.ERROR) {
            synchronized (callbacks) {
                callback = callbacks.remove(packet.getId());
            }
        }
        if (callback == null) {
            callback = unregisteredIqListener;
        }
        if (callback != null) {
            callback.onIqPacketReceived(account, packet);
        }
    }

    private void sendIq(IqPacket packet, OnIqPacketReceived callback) {
        if (packet.getId() == null) {
            packet.setId("iq" + nextId.incrementAndGet());
        }
        if (callback != null) {
            synchronized (callbacks) {
                callbacks.put(packet.getId(), callback);
            }
        }
        sendStanza(packet);
    }

    /**
     * Stanzas name their namespace, which a WebSocket frame needs (on TCP it is the default).
     */
    private void sendStanza(Element stanza) {
        send(stanza.setAttribute("xmlns", "jabber:client").toString());
    }

    /**
     * Opens the WebSocket and reads its frames, one after the other, as children of one root
     * element, which begins once the connection is open.
     */
    private void openWebSocket() throws IOException, XmlPullParserException {
        PipedInputStream in = new PipedInputStream(1 << 16);
        PipedOutputStream frames = new PipedOutputStream(in);
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS).build();
        Request request = new Request.Builder().url(webSocketUrl).header("Sec-WebSocket-Protocol", "xmpp").build();
        webSocket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                write("<frames>");
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                write(text);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                onFailure(webSocket, null, null);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                try {
                    frames.close();
                } catch (IOException e) {
                    Log.d(TAG, "close: " + e);
                }
            }

            private void write(String text) {
                try {
                    frames.write(text.getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    Log.d(TAG, "frame dropped: " + e);
                }
            }
        });
        reader = new XmlReader(in);
        reader.readStreamStart();
    }

    /**
     * Opens a new stream (at the start and after STARTTLS and login); on TCP it waits for the
     * server's stream header.
     */
    private void startStream() throws IOException {
        if (webSocket != null) {
            send(new Element("open").setAttribute("xmlns", NS_FRAMING)
                    .setAttribute("to", account.getJid().getDomainpart()).setAttribute("version", "1.0").toString());
            return;
        }
        out = socket.getOutputStream();
        Element stream = new Element("stream:stream")
                .setAttribute("to", account.getJid().getDomainpart())
                .setAttribute("version", "1.0")
                .setAttribute("xmlns", "jabber:client")
                .setAttribute("xmlns:stream", "http://etherx.jabber.org/streams");
        send("<?xml version='1.0'?>" + stream.startTag());
        try {
            // the parser reads the stream's first bytes as soon as it gets the input
            reader = new XmlReader(socket.getInputStream());
            reader.readStreamStart();
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
    }

    private SSLSocket startTls(Socket plain) throws IOException {
        SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        SSLSocket ssl = (SSLSocket) factory.createSocket(plain, host, plain.getPort(), true);
        ssl.startHandshake();
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ssl.getSession())) {
            throw new SSLPeerUnverifiedException("certificate is not for " + host);
        }
        return ssl;
    }

    private synchronized void send(String xml) {
        if (webSocket != null) {
            webSocket.send(xml);
            return;
        }
        try {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            Log.d(TAG, "could not send: " + e);
            closeSocket();
        }
    }

    private void closeSocket() {
        bound = false;
        if (webSocket != null) {
            webSocket.cancel();
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            Log.d(TAG, "close: " + e);
        }
    }

    private void changeStatus(Account.State state) {
        account.setStatus(state);
        if (statusListener != null) {
            statusListener.onStatusChanged(account);
        }
    }

    private static class UnauthorizedException extends Exception {
    }
}
