/*
 * Acts as a JUnit rule that puts Robolectric on WiFi "Cafe" and runs a loopback HttpServer that
 * every plain-HTTP request from the app reaches through the JVM proxy settings. before() connects
 * WiFi, starts the server on a free port and sets the proxy; after() clears the proxy and stops
 * the server. handle() picks each answer from the full request URL and the public flags, which
 * tests change between calls, and it logs each URL in requests.
 */
package com.dordelin.wifiloginnew;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test rule: the phone on WiFi "Cafe" under Robolectric, behind a captive portal on this machine
 * that also answers the update check. The app's sites are fixed host names, so the JVM's proxy is
 * pointed at the server.
 */
public class Portal extends ExternalResource implements HttpHandler {
    /**
     * Volatile because tests write these fields while handle() reads them on the server's thread.
     * online chooses success pages over the login form.
     */
    public volatile boolean online = false;
    /**
     * 0 means "not forced"; any other value is returned as-is for the 204 probe.
     */
    public volatile int probeStatus = 0;
    public volatile int updateStatus = 200;
    public volatile String updateAnswer = "";
    /**
     * Written by the server thread and read by the test thread, hence a copy-on-write list. It
     * holds full URLs, host included.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @Override
    protected void before() throws IOException {
        connectWifi(RuntimeEnvironment.getApplication(), "Cafe");
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        // HttpURLConnection reads these properties for plain-HTTP requests, so the app's fixed
        // host names reach this server.
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @Override
    protected void after() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // Through a proxy the request line carries the absolute URL, so the host is part of the
        // string matched below.
        String url = exchange.getRequestURI().toString();
        requests.add(url);
        int status = 200;
        String body;
        if (url.startsWith("http://update.example/")) {
            status = updateStatus;
            body = updateAnswer;
        } else if (url.contains("generate_204")) {
            // Example: online=false with probeStatus=204 gives 204. With probeStatus=0 it gives
            // 302, and online=true gives 204.
            status = probeStatus != 0 ? probeStatus : online ? 204 : 302;
            body = "";
        } else if (!online) {
            // When offline, every non-probe URL gets this page: its title and text input make it
            // look like a login form.
            body = "<html><head><title>Guest WiFi</title></head><body><input type='text'></body></html>";
        } else if (url.contains("ncsi.txt")) {
            body = "Microsoft NCSI";
        } else {
            body = "<html><head><title>Success</title></head><body>Success Amazon</body></html>";
        }
        // Only the redirect carries a Location header.
        if (status == 302) {
            exchange.getResponseHeaders().add("Location", "http://portal.example/login");
        }
        byte[] bytes = body.getBytes("UTF-8");
        // For HttpServer, -1 means no body, while 0 would mean a chunked body of unknown length.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
        // Ends the exchange in every case, including empty-body answers that never opened the body
        // stream.
        exchange.close();
    }

    /**
     * The phone on the WiFi network of that name, as the platform reports it.
     */
    public static void connectWifi(Context context, String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        // Fixed BSSID; the settings screen title in PrefsTest includes it.
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setConnectionInfo(info);
        shadowOf(wifiManager).setWifiState(WifiManager.WIFI_STATE_ENABLED);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The factory takes no type name, so the name is set directly through reflection.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // Registered both for the WiFi type and as the active network.
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
    }
}
