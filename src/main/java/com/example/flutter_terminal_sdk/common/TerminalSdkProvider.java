/*
 * Keeps the state every bridge operation shares and answers device checks against the host's
 * current activity. The SDK and the current terminal are plain fields that operations set, so an
 * operation that needs a terminal only works after one has called setCurrentTerminal. A routing
 * session and its terminal are saved separately under the same session id and cleared together.
 */
package com.example.flutter_terminal_sdk.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;

import androidx.core.content.ContextCompat;

import io.flutter.plugin.common.MethodChannel;
import io.weldaria.terminalsdk.RoutingSession;
import io.weldaria.terminalsdk.Terminal;
import io.weldaria.terminalsdk.TerminalSDK;
import io.weldaria.terminalsdk.data.dto.PermissionStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What every operation of the Flutter bridge works with: the host's activity, the SDK it built, the
 * terminal it connected, the channel events go back through, and the routing sessions kept between a
 * routing lookup and its execute/installments call.
 */
public class TerminalSdkProvider {
    /** Permissions the SDK asks for (its location checks). */
    private static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    private final MethodChannel methodChannel;
    private Activity activity;
    private TerminalSDK terminalSdk;
    private Terminal currentTerminal;
    /**
     * ConcurrentHashMap rejects null keys and values, so saving, reading or clearing with a null
     * session id, or saving a null session or terminal, throws NullPointerException.
     */
    private final Map<String, RoutingSession> routingSessions = new ConcurrentHashMap<>();
    private final Map<String, Terminal> routingTerminals = new ConcurrentHashMap<>();

    public TerminalSdkProvider(Activity activity, MethodChannel methodChannel) {
        this.activity = activity;
        this.methodChannel = methodChannel;
    }

    public MethodChannel getMethodChannel() {
        return methodChannel;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public TerminalSDK getTerminalSdk() {
        return terminalSdk;
    }

    public void setTerminalSdk(TerminalSDK terminalSdk) {
        this.terminalSdk = terminalSdk;
    }

    /** The connected terminal; throws when none is. */
    public Terminal getCurrentTerminal() {
        // Throws instead of returning null, so a missing terminal fails here rather than as a
        // later NullPointerException. getConnectedTerminalUUID tests for one without throwing.
        if (currentTerminal == null) {
            throw new IllegalStateException("No terminal connected");
        }
        return currentTerminal;
    }

    public void setCurrentTerminal(Terminal terminal) {
        this.currentTerminal = terminal;
    }

    public String getConnectedTerminalUUID() {
        // Gives null, not an exception, when no terminal is set.
        return currentTerminal == null ? null : currentTerminal.getTerminalUUID();
    }

    public void clearCurrentTerminal() {
        currentTerminal = null;
    }

    public boolean isNfcEnabled() {
        // getDefaultAdapter gives null on a device without NFC, which counts as disabled here.
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        return adapter != null && adapter.isEnabled();
    }

    public boolean isWifiEnabled() {
        // Asks the application context for the Wi-Fi service; a null manager counts as disabled.
        WifiManager wifiManager =
                (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    public List<PermissionStatus> checkRequiredPermissions() {
        List<PermissionStatus> statuses = new ArrayList<>();
        for (String permission : REQUIRED_PERMISSIONS) {
            // Only checks, never requests. Yields one status per entry of REQUIRED_PERMISSIONS, in
            // the same order.
            boolean granted = ContextCompat.checkSelfPermission(activity, permission)
                    == PackageManager.PERMISSION_GRANTED;
            statuses.add(new PermissionStatus(permission, granted));
        }
        return statuses;
    }

    public RoutingSession getRoutingSession(String sessionId) {
        return routingSessions.get(sessionId);
    }

    public Terminal getRoutingTerminal(String sessionId) {
        return routingTerminals.get(sessionId);
    }

    public void saveRoutingSession(String sessionId, RoutingSession session) {
        routingSessions.put(sessionId, session);
    }

    public void saveRoutingTerminal(String sessionId, Terminal terminal) {
        routingTerminals.put(sessionId, terminal);
    }

    public void clearRoutingSession(String sessionId) {
        // Removes both entries of the pair for this id; an id that was never saved leaves both
        // maps unchanged.
        routingSessions.remove(sessionId);
        routingTerminals.remove(sessionId);
    }
}
