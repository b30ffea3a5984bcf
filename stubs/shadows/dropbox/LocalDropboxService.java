/*
 * Stands in for the Dropbox service (api.dropboxapi.com, content.dropboxapi.com): a small working
 * replacement that keeps the files in a local folder, reached by the real Dropbox SDK through its
 * pluggable HttpRequestor. The app picks it with the setting
 * {@code -Ddropbox.requestor=dropbox.LocalDropboxService}; the folder is {@code -Ddropbox.folder}
 * (default: dropbox-service in the temp folder). Endpoints: oauth2/token (PKCE code and refresh
 * grants), auth/token/revoke, files/list_folder, files/upload, files/download, files/delete and
 * files/delete_v2, with the API's JSON and HTTP status codes.
 */
package dropbox;

import com.dropbox.core.http.HttpRequestor;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LocalDropboxService extends HttpRequestor {
    private static final long TOKEN_SECONDS = 14400;
    private static final JsonFactory JSON = new JsonFactory();
    /** Sign-in codes not yet exchanged, with their PKCE code challenge. */
    private static final Map<String, String> codes = new ConcurrentHashMap<>();
    /** Access tokens with the time they expire at. */
    private static final Map<String, Long> accessTokens = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> refreshTokens = new ConcurrentHashMap<>();

    public static File folder() {
        return new File(System.getProperty("dropbox.folder",
                new File(System.getProperty("java.io.tmpdir"), "dropbox-service").getPath()));
    }

    /**
     * The sign-in page: the user has signed in and allowed the app, which gets back a code for
     * the PKCE code challenge it sent.
     */
    public static String authorize(String codeChallenge) {
        String code = UUID.randomUUID().toString();
        codes.put(code, codeChallenge);
        return code;
    }

    @Override
    public Response doGet(String url, Iterable<Header> headers) {
        return status(404, "text/plain", "Unknown endpoint");
    }

    @Override
    public Uploader startPost(final String url, final Iterable<Header> headers) {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        return new Uploader() {
            @Override
            public OutputStream getBody() {
                return body;
            }

            @Override
            public void close() {
            }

            @Override
            public void abort() {
            }

            @Override
            public Response finish() throws IOException {
                return handle(url, headers, body.toByteArray());
            }
        };
    }

    @Override
    public Uploader startPut(String url, Iterable<Header> headers) {
        return startPost(url, headers);
    }

    private Response handle(String url, Iterable<Header> headers, byte[] body) throws IOException {
        String endpoint = url.replaceFirst("^https://[^/]+/", "/").replaceFirst("\\?.*", "");
        Map<String, String> header = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Header h : headers) {
            header.put(h.getKey(), h.getValue());
        }
        if (endpoint.equals("/oauth2/token")) {
            return token(form(new String(body, StandardCharsets.UTF_8)));
        }
        String authorization = header.get("Authorization");
        Long expiresAt = authorization == null ? null : accessTokens.get(authorization.replaceFirst("^Bearer ", ""));
        if (expiresAt == null) {
            return error(401, "invalid_access_token", "{\".tag\":\"invalid_access_token\"}");
        }
        if (expiresAt < System.currentTimeMillis()) {
            return error(401, "expired_access_token", "{\".tag\":\"expired_access_token\"}");
        }
        String arg = header.containsKey("Dropbox-API-Arg") ? header.get("Dropbox-API-Arg") : new String(body, StandardCharsets.UTF_8);
        switch (endpoint) {
            case "/2/auth/token/revoke":
                accessTokens.remove(authorization.replaceFirst("^Bearer ", ""));
                return status(200, "application/json", "null");
            case "/2/files/list_folder":
                return listFolder(path(arg));
            case "/2/files/upload":
                return upload(path(arg), body);
            case "/2/files/download":
                return download(path(arg));
            case "/2/files/delete":
            case "/2/files/delete_v2":
                return delete(path(arg), endpoint.endsWith("_v2"));
            default:
                return status(400, "text/plain", "Unknown API function: " + endpoint);
        }
    }

    private Response token(Map<String, String> form) throws IOException {
        String grant = form.get("grant_type");
        String refreshToken = form.get("refresh_token");
        if ("authorization_code".equals(grant)) {
            // Only the code and code_verifier are checked here; client_id is not, unlike Dropbox,
            // which requires the app's client_id on a code exchange.
            String challenge = form.get("code") == null ? null : codes.remove(form.get("code"));
            if (challenge == null || !challenge.equals(challenge(form.get("code_verifier")))) {
                return status(400, "application/json", "{\"error\":\"invalid_grant\",\"error_description\":\"code doesn't exist or has expired\"}");
            }
            refreshToken = UUID.randomUUID().toString();
            refreshTokens.put(refreshToken, true);
        } else if (!"refresh_token".equals(grant) || refreshToken == null || !refreshTokens.containsKey(refreshToken)) {
            return status(400, "application/json", "{\"error\":\"invalid_grant\",\"error_description\":\"refresh token is invalid or revoked\"}");
        }
        String accessToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, System.currentTimeMillis() + TOKEN_SECONDS * 1000);
        StringWriter out = new StringWriter();
        JsonGenerator g = JSON.createGenerator(out);
        g.writeStartObject();
        g.writeStringField("access_token", accessToken);
        g.writeStringField("token_type", "bearer");
        g.writeNumberField("expires_in", TOKEN_SECONDS);
        if ("authorization_code".equals(grant)) {
            g.writeStringField("refresh_token", refreshToken);
            g.writeStringField("uid", "1");
            g.writeStringField("account_id", "dbid:local");
        }
        g.writeEndObject();
        g.close();
        return status(200, "application/json", out.toString());
    }

    private Response listFolder(String path) throws IOException {
        File dir = file(path);
        if (!dir.exists()) {
            return error(409, "path/not_found/", "{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}");
        }
        if (!dir.isDirectory()) {
            return error(409, "path/not_folder/", "{\".tag\":\"path\",\"path\":{\".tag\":\"not_folder\"}}");
        }
        File[] children = dir.listFiles();
        List<File> entries = new ArrayList<>();
        Collections.addAll(entries, children);
        Collections.sort(entries);
        StringWriter out = new StringWriter();
        JsonGenerator g = JSON.createGenerator(out);
        g.writeStartObject();
        g.writeArrayFieldStart("entries");
        for (File child : entries) {
            metadata(g, path.replaceFirst("/$", "") + "/" + child.getName(), child, true);
        }
        g.writeEndArray();
        // Every entry comes back in a single page with a fixed cursor and has_more false, unlike
        // Dropbox, which may split a large folder across pages with an opaque cursor.
        g.writeStringField("cursor", "local");
        g.writeBooleanField("has_more", false);
        g.writeEndObject();
        g.close();
        return status(200, "application/json", out.toString());
    }

    private Response upload(String path, byte[] body) throws IOException {
        // the app writes with mode "overwrite": an existing file is replaced
        File target = file(path);
        // Dropbox-API-Arg is read only for its path, so the mode, autorename and client_modified
        // fields are ignored and every upload replaces the file, unlike Dropbox, whose default add
        // mode does not replace an existing file.
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), body);
        return status(200, "application/json", metadata(path, target, false));
    }

    private Response download(String path) throws IOException {
        File source = file(path);
        if (!source.isFile()) {
            String tag = source.isDirectory() ? "not_file" : "not_found";
            return error(409, "path/" + tag + "/", "{\".tag\":\"path\",\"path\":{\".tag\":\"" + tag + "\"}}");
        }
        Map<String, List<String>> headers = headers("application/octet-stream");
        headers.put("Dropbox-API-Result", Collections.singletonList(metadata(path, source, false)));
        return new Response(200, new ByteArrayInputStream(Files.readAllBytes(source.toPath())), headers);
    }

    private Response delete(String path, boolean v2) throws IOException {
        File target = file(path);
        if (!target.exists()) {
            return error(409, "path_lookup/not_found/", "{\".tag\":\"path_lookup\",\"path_lookup\":{\".tag\":\"not_found\"}}");
        }
        String metadata = metadata(path, target, true);
        deleteTree(target);
        return status(200, "application/json", v2 ? "{\"metadata\":" + metadata + "}" : metadata);
    }

    private static void deleteTree(File file) throws IOException {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        Files.delete(file.toPath());
    }

    private static String metadata(String path, File file, boolean tagged) throws IOException {
        StringWriter out = new StringWriter();
        JsonGenerator g = JSON.createGenerator(out);
        metadata(g, path, file, tagged);
        g.close();
        return out.toString();
    }

    /** FileMetadata or FolderMetadata, with ".tag" where the result may be either. */
    private static void metadata(JsonGenerator g, String path, File file, boolean tagged) throws IOException {
        g.writeStartObject();
        if (tagged) {
            g.writeStringField(".tag", file.isDirectory() ? "folder" : "file");
        }
        g.writeStringField("name", file.getName());
        g.writeStringField("id", "id:" + Integer.toHexString(path.toLowerCase(Locale.ROOT).hashCode()));
        g.writeStringField("path_lower", path.toLowerCase(Locale.ROOT));
        g.writeStringField("path_display", path);
        if (!file.isDirectory()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String modified = format.format(new Date(file.lastModified()));
            g.writeStringField("client_modified", modified);
            g.writeStringField("server_modified", modified);
            g.writeStringField("rev", String.format("%016x", file.lastModified()));
            g.writeNumberField("size", file.length());
        }
        g.writeEndObject();
    }

    /** The file of a Dropbox path ("/photos/7/pic1.jpg") in the service's folder. */
    private static File file(String path) {
        // The path is used with its case as given, so on a case-sensitive file system "/A.txt" and
        // "/a.txt" are two files, unlike Dropbox, where paths are case-insensitive.
        return new File(folder(), path);
    }

    private static String path(String json) throws IOException {
        JsonParser p = JSON.createParser(json);
        if (p.nextToken() == JsonToken.START_OBJECT) {
            while (p.nextToken() == JsonToken.FIELD_NAME) {
                String name = p.getCurrentName();
                p.nextToken();
                if (name.equals("path")) {
                    return p.getText();
                }
                p.skipChildren();
            }
        }
        // A call whose argument has no path fails here with an IOException instead of a response,
        // where Dropbox answers a malformed argument with a 400 error.
        throw new IOException("Missing path in " + json);
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    /** PKCE S256: base64url of the SHA-256 of the verifier, without padding. */
    private static String challenge(String verifier) {
        if (verifier == null) {
            return null;
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Response error(int code, String summary, String error) {
        return status(code, "application/json", "{\"error_summary\":\"" + summary + "\",\"error\":" + error + "}");
    }

    private static Response status(int code, String contentType, String body) {
        return new Response(code, new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)), headers(contentType));
    }

    private static Map<String, List<String>> headers(String contentType) {
        Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        headers.put("Content-Type", Collections.singletonList(contentType));
        return headers;
    }
}
