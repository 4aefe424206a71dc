/*
 * Talks to a router's HTTP XML API to log in, list connected hosts and allow or block a device by
 * MAC address. Every request sends the sessionCookie and requestToken fields, and every response
 * passes through updateTokensFromHeaders so the next request carries the newest values.
 * getConnectedHosts and setDeviceBlock call login first whenever isAuthenticated is false, and
 * clear that flag on an error body or an exception so a later call logs in again. login first
 * reads a session and token, then posts a digest built from the username, the hashed password and
 * that token.
 */
package org.ixvarex.netedit;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HuaweiRouterApi {
    private static final String TAG = "HuaweiRouterApi";
    private String routerIp;
    private String password;
    /**
     * Fixed account name, used both as the first part of the login digest input and as the
     * Username element of the login request.
     */
    private String username = "admin";
    /**
     * Cookie value taken first from the SesInfo element, then from any SessionID Set-Cookie
     * header; while empty, no Cookie header is sent.
     */
    private String sessionCookie = "";
    /**
     * Latest verification token, sent as a header when non-empty and mixed into the login digest,
     * so login must fetch it before building the password.
     */
    private String requestToken = "";
    /**
     * Set only by a successful login and cleared on error bodies or exceptions; while false, the
     * host and block calls log in first.
     */
    private boolean isAuthenticated = false;

    public HuaweiRouterApi(String routerIp, String password) {
        this.routerIp = routerIp;
        this.password = password;
    }

    /**
     * login tests the same condition and returns false before any request when it fails.
     */
    public boolean hasPassword() {
        return password != null && !password.isEmpty();
    }

    /**
     * Returns the SHA-256 of the UTF-8 bytes as 64 lowercase hex characters, or an empty string if
     * hashing throws.
     */
    private String sha256(String base) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(base.getBytes("UTF-8"));
            StringBuilder hexString = new StringBuilder();
            for (byte b : hash) {
                // Masking with 0xff maps a negative byte into 0 to 255, so byte -1 gives ff rather
                // than ffffffff.
                String hex = Integer.toHexString(0xff & b);
                // Pads single-digit values, so byte 0x0a gives 0a and every byte adds exactly two
                // characters.
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * login passes only bytes made by String.getBytes("UTF-8"), so decoding them and re-encoding
     * inside sha256 hashes the same bytes.
     */
    private String sha256BytesBase64(byte[] dataBytes) {
        try {
            // Base64 of the hex digest, in the same form as the encoded password.
            return Base64.encodeToString(sha256(new String(dataBytes, "UTF-8")).getBytes("US-ASCII"), Base64.NO_WRAP);
        } catch (Exception ex) {
            return "";
        }
    }

    // Escapes XML special characters so a value cannot alter the request document
    private static String escapeXml(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Leaves the fields unchanged when a header is absent; __RequestVerificationTokenone takes
     * precedence over __RequestVerificationToken, and only its first value is kept.
     */
    private void updateTokensFromHeaders(HttpURLConnection conn) {
        Map<String, List<String>> headers = conn.getHeaderFields();
        if (headers != null) {
            if (headers.containsKey("__RequestVerificationTokenone")) {
                requestToken = headers.get("__RequestVerificationTokenone").get(0);
            } else if (headers.containsKey("__RequestVerificationToken")) {
                requestToken = headers.get("__RequestVerificationToken").get(0);
            }
            if (headers.containsKey("Set-Cookie")) {
                for (String cookie : headers.get("Set-Cookie")) {
                    if (cookie.contains("SessionID=")) {
                        // Keeps the text before the first semicolon, so SessionID=abc; path=/
                        // becomes SessionID=abc; with several SessionID cookies the last one wins.
                        sessionCookie = cookie.split(";")[0]; // SessionID=...
                    }
                }
            }
        }
    }

    public boolean login() {
        // Returns false before any request when no password is set, leaving isAuthenticated
        // unchanged.
        if (password == null || password.isEmpty()) return false;
        try {
            // Step 1: Get Session Info
            URL url = new URL("http://" + routerIp + "/api/webserver/SesTokInfo");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(2000);
            // Any status other than 200 ends login with false before the login request is built.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String inputLine;
                StringBuilder response = new StringBuilder();
                while ((inputLine = in.readLine()) != null) response.append(inputLine);
                in.close();
                
                // Extract session and token from the XML response
                String xml = response.toString();
                Matcher seM = Pattern.compile("<SesInfo>(.*?)</SesInfo>").matcher(xml);
                Matcher tokM = Pattern.compile("<TokInfo>(.*?)</TokInfo>").matcher(xml);
                if (seM.find()) sessionCookie = seM.group(1);
                if (tokM.find()) requestToken = tokM.group(1);
                // Headers are read after the body values, so a token or SessionID header overrides
                // what TokInfo and SesInfo gave.
                updateTokensFromHeaders(conn);
            } else {
                return false; // No API or failed
            }

            // Step 2: Login
            String pwdBase64 = Base64.encodeToString(sha256(password).getBytes("US-ASCII"), Base64.NO_WRAP);
            
            // With username admin (5 bytes), the encoded password (normally 88 bytes) and a token
            // of n bytes, postData is 93 + n bytes long.
            byte[] userBytes = username.getBytes("UTF-8");
            byte[] pwdBytes = pwdBase64.getBytes("UTF-8");
            byte[] tokBytes = requestToken.getBytes("UTF-8");
            
            // The bytes are joined as username, encoded password, then token. Changing this order
            // changes the digest. The 64-character hex SHA-256 of the result encodes to an
            // 88-character Base64 string.
            byte[] postData = new byte[userBytes.length + pwdBytes.length + tokBytes.length];
            System.arraycopy(userBytes, 0, postData, 0, userBytes.length);
            System.arraycopy(pwdBytes, 0, postData, userBytes.length, pwdBytes.length);
            System.arraycopy(tokBytes, 0, postData, userBytes.length + pwdBytes.length, tokBytes.length);
            
            String message = sha256BytesBase64(postData);
            
            URL loginUrl = new URL("http://" + routerIp + "/api/user/login");
            HttpURLConnection loginConn = (HttpURLConnection) loginUrl.openConnection();
            loginConn.setRequestMethod("POST");
            // Each header is skipped when its value is empty, as when SesTokInfo returned neither
            // element.
            if (!sessionCookie.isEmpty()) loginConn.setRequestProperty("Cookie", sessionCookie);
            if (!requestToken.isEmpty()) loginConn.setRequestProperty("__RequestVerificationToken", requestToken);
            loginConn.setDoOutput(true);
            
            String loginXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request>" +
                    "<Username>" + username + "</Username><Password>" + message + "</Password><password_type>4</password_type></request>";
            
            OutputStream out = loginConn.getOutputStream();
            out.write(loginXml.getBytes("UTF-8"));
            out.close();
            
            if (loginConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                 BufferedReader ins = new BufferedReader(new InputStreamReader(loginConn.getInputStream()));
                 String rLine;
                 StringBuilder rResp = new StringBuilder();
                 while ((rLine = ins.readLine()) != null) rResp.append(rLine);
                 ins.close();
                 updateTokensFromHeaders(loginConn);
                 // Success means the text OK appears anywhere in the body; any other body or
                 // status falls through to false.
                 if (rResp.toString().contains("OK")) {
                     isAuthenticated = true;
                     return true;
                 }
            }
        } catch (Exception e) {
            Log.e(TAG, "Login failed", e);
        }
        return false;
    }

    public List<Map<String, String>> getConnectedHosts() {
        List<Map<String, String>> hosts = new ArrayList<>();
        // Logs in lazily; if that fails, the empty list is returned and no host request is made.
        if (!isAuthenticated && !login()) return hosts; // Cannot connect
        
        try {
            URL url = new URL("http://" + routerIp + "/api/lan/HostInfo");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            if (!sessionCookie.isEmpty()) conn.setRequestProperty("Cookie", sessionCookie);
            if (!requestToken.isEmpty()) conn.setRequestProperty("__RequestVerificationToken", requestToken);
            
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String inputLine;
            StringBuilder response = new StringBuilder();
            while ((inputLine = in.readLine()) != null) response.append(inputLine);
            in.close();
            // Refreshes token and cookie from this response so the next call sends them.
            updateTokensFromHeaders(conn);
            
            String xml = response.toString();
            // An error body, as for an expired session, also makes the next call log in again.
            if (xml.contains("<error>")) isAuthenticated = false;
            // Each Host element becomes one map holding whichever of mac, ip, hostname and
            // interface its child elements supply.
            Matcher hostMatcher = Pattern.compile("<Host>(.*?)</Host>").matcher(xml);
            while (hostMatcher.find()) {
                String hostInfo = hostMatcher.group(1);
                Map<String, String> hostData = new HashMap<>();
                Matcher m; 
                
                m = Pattern.compile("<MacAddress>(.*?)</MacAddress>").matcher(hostInfo);
                // Uppercased to match the form setDeviceBlock sends.
                if (m.find()) hostData.put("mac", m.group(1).toUpperCase());
                
                m = Pattern.compile("<IpAddress>(.*?)</IpAddress>").matcher(hostInfo);
                if (m.find()) hostData.put("ip", m.group(1));
                
                m = Pattern.compile("<HostName>(.*?)</HostName>").matcher(hostInfo);
                if (m.find()) hostData.put("hostname", m.group(1));

                m = Pattern.compile("<InterfaceType>(.*?)</InterfaceType>").matcher(hostInfo);
                if (m.find()) hostData.put("interface", m.group(1));
                
                // Hosts without a MacAddress element are dropped, so every returned map has a mac
                // key.
                if (hostData.containsKey("mac")) {
                    hosts.add(hostData);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to get hosts", e);
            isAuthenticated = false; // force re-auth next time
        }
        return hosts;
    }

    public boolean setDeviceBlock(String macAddress, boolean isBlocked) {
        // Same lazy login as getConnectedHosts; returns false without sending anything if login
        // fails.
        if (!isAuthenticated && !login()) return false;
        
        try {
            URL url = new URL("http://" + routerIp + "/api/ntwk/access_auth");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            if (!sessionCookie.isEmpty()) conn.setRequestProperty("Cookie", sessionCookie);
            if (!requestToken.isEmpty()) conn.setRequestProperty("__RequestVerificationToken", requestToken);
            conn.setDoOutput(true);
            
            int accessState = isBlocked ? 0 : 1; // 0 = Block, 1 = Allow
            
            String accessXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request>" +
                    "<mac>" + escapeXml(macAddress.toUpperCase()) + "</mac><access>" + accessState + "</access></request>";
            
            OutputStream out = conn.getOutputStream();
            out.write(accessXml.getBytes("UTF-8"));
            out.close();
            
            int responseCode = conn.getResponseCode();
            // Tokens are read before the status check, so a non-200 reply still refreshes them.
            updateTokensFromHeaders(conn);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                 BufferedReader ins = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                 String rLine;
                 StringBuilder rResp = new StringBuilder();
                 while ((rLine = ins.readLine()) != null) rResp.append(rLine);
                 ins.close();
                 // An error body clears isAuthenticated, but the result is still decided only by
                 // whether OK appears in the body.
                 if (rResp.indexOf("<error>") >= 0) isAuthenticated = false;
                 return rResp.toString().contains("OK");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to block device", e);
            isAuthenticated = false;
        }
        return false;
    }
}
