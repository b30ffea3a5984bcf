/*
 * Stands in for the AADE myDATA REST API (mydatapi.aade.gr/myDATA), which cannot be reached here: a
 * small working server on loopback for the three calls MydataInvoiceActivity makes. SendInvoices
 * (POST, an InvoicesDoc) gives each invoice a MARK and a uid and keeps it; RequestTransmittedDocs
 * (GET, ?mark=&nextPartitionKey=&nextRowKey=) lists the kept invoices with a MARK above the given one,
 * a page at a time with a continuationToken; CancelInvoice (POST ?mark=) cancels one and gives the
 * cancellation MARK. Every call needs an aade-user-id header and its Ocp-Apim-Subscription-Key, as
 * the real gateway does (401 with a JSON message otherwise); each user sees only his own invoices.
 * The app is pointed here with -Dmydata.base=http://127.0.0.1:PORT. By hand:
 * java -cp target/test-classes mydata.MyDataServer [port [user key]...]
 */
package mydata;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class MyDataServer {
    static final String INVOICE_NS = "http://www.aade.gr/myDATA/invoice/v1.0";

    /** One kept invoice: the sent invoice element and what identifies it. */
    static final class Doc {
        long mark;
        String uid;
        String cancelledByMark = "";
        Element invoice;
    }

    private final Map<String, String> keys = new HashMap<>();
    /**
     * Sent invoices are kept only in this object's memory and are lost with it, unlike myDATA,
     * which keeps transmitted documents.
     */
    private final Map<String, List<Doc>> docs = new HashMap<>();
    private final int pageSize;
    private long lastMark = 400000000000000L;
    private HttpServer server;

    /** userKeyPairs: aade-user-id, subscription key, ... */
    public MyDataServer(int pageSize, String... userKeyPairs) {
        this.pageSize = pageSize;
        for (int i = 0; i + 1 < userKeyPairs.length; i += 2) keys.put(userKeyPairs[i], userKeyPairs[i + 1]);
    }

    /** Starts on loopback (port 0: any free port) and gives the address for -Dmydata.base. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        // The server speaks plain HTTP on loopback, unlike the real myDATA gateway, which is
        // reached over HTTPS.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    /** The invoices a user has sent, as XML, in the order they were received. */
    public synchronized List<String> sent(String user) throws Exception {
        List<String> out = new ArrayList<>();
        for (Doc d : docs.getOrDefault(user, new ArrayList<>())) out.add(toXml(d.invoice));
        return out;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String user = ex.getRequestHeaders().getFirst("aade-user-id");
            String key = ex.getRequestHeaders().getFirst("Ocp-Apim-Subscription-Key");
            if (user == null || key == null || !key.equals(keys.get(user))) {
                reply(ex, 401, "application/json", "{ \"statusCode\": 401, \"message\": \"Access denied due to invalid subscription key or user.\" }");
                return;
            }
            String path = ex.getRequestURI().getPath().toLowerCase(Locale.ROOT);
            String call = path.substring(path.lastIndexOf('/') + 1);
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            String method = ex.getRequestMethod();
            String body;
            if (call.equals("sendinvoices") && method.equals("POST")) {
                body = send(user, ex.getRequestBody());
            } else if (call.equals("requesttransmitteddocs") && method.equals("GET")) {
                body = list(user, query);
            } else if (call.equals("cancelinvoice") && method.equals("POST")) {
                body = cancel(user, query.get("mark"));
            } else {
                reply(ex, 404, "application/json", "{ \"statusCode\": 404, \"message\": \"Resource not found\" }");
                return;
            }
            reply(ex, 200, "application/xml; charset=utf-8", body);
        } catch (Exception e) {
            reply(ex, 500, "application/json", "{ \"statusCode\": 500, \"message\": \"" + e + "\" }");
        }
    }

    private synchronized String send(String user, InputStream in) throws Exception {
        Document sent;
        try {
            sent = parse(in);
        } catch (Exception e) {
            return responseDoc(error(1, "XMLSyntaxError", "101", "XML Syntax Validation Error: " + e.getMessage()));
        }
        NodeList invoices = sent.getElementsByTagNameNS(INVOICE_NS, "invoice");
        StringBuilder responses = new StringBuilder();
        List<Doc> mine = docs.computeIfAbsent(user, u -> new ArrayList<>());
        for (int i = 0; i < invoices.getLength(); i++) {
            Element invoice = (Element) invoices.item(i);
            String vat = text(invoice, "issuer", "vatNumber"), branch = text(invoice, "issuer", "branch");
            String series = text(invoice, "invoiceHeader", "series"), aa = text(invoice, "invoiceHeader", "aa");
            String date = text(invoice, "invoiceHeader", "issueDate"), type = text(invoice, "invoiceHeader", "invoiceType");
            // Only these five header fields are checked, so a document that breaks the schema in
            // other ways is still accepted, unlike myDATA, which validates the whole document
            // against its XML schema.
            if (vat.isEmpty() || series.isEmpty() || aa.isEmpty() || date.isEmpty() || type.isEmpty()) {
                responses.append(error(i + 1, "ValidationError", "102", "The issuer vatNumber, series, aa, issueDate and invoiceType are required"));
                continue;
            }
            String uid = sha1(vat + "-" + date + "-" + branch + "-" + type + "-" + series + "-" + aa);
            boolean duplicate = false;
            for (Doc d : mine) duplicate |= d.uid.equals(uid);
            if (duplicate) {
                responses.append(error(i + 1, "ValidationError", "228", "An invoice with the same issuer, date, branch, type, series and aa was already sent"));
                continue;
            }
            Doc doc = new Doc();
            doc.mark = ++lastMark;
            doc.uid = uid;
            doc.invoice = invoice;
            mine.add(doc);
            responses.append("<response><index>").append(i + 1).append("</index><invoiceUid>").append(uid)
                    .append("</invoiceUid><invoiceMark>").append(doc.mark).append("</invoiceMark><statusCode>Success</statusCode></response>");
        }
        return responseDoc(responses.toString());
    }

    private synchronized String list(String user, Map<String, String> query) throws Exception {
        long above = query.getOrDefault("mark", "").isEmpty() ? 0 : Long.parseLong(query.get("mark"));
        int from = query.getOrDefault("nextRowKey", "").isEmpty() ? 0 : Integer.parseInt(query.get("nextRowKey"));
        List<Doc> found = new ArrayList<>();
        for (Doc d : docs.getOrDefault(user, new ArrayList<>())) if (d.mark > above) found.add(d);
        Document out = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = (Element) out.appendChild(out.createElementNS(INVOICE_NS, "RequestedDoc"));
        int to = Math.min(found.size(), from + pageSize);
        if (to < found.size()) {
            Element token = (Element) root.appendChild(out.createElementNS(INVOICE_NS, "continuationToken"));
            add(token, "nextPartitionKey", user);
            add(token, "nextRowKey", String.valueOf(to));
        }
        Element list = (Element) root.appendChild(out.createElementNS(INVOICE_NS, "invoicesDoc"));
        for (Doc d : found.subList(Math.min(from, to), to)) {
            Element invoice = (Element) list.appendChild(out.createElementNS(INVOICE_NS, "invoice"));
            add(invoice, "uid", d.uid);
            add(invoice, "mark", String.valueOf(d.mark));
            if (!d.cancelledByMark.isEmpty()) add(invoice, "cancelledByMark", d.cancelledByMark);
            for (Node n = d.invoice.getFirstChild(); n != null; n = n.getNextSibling()) invoice.appendChild(out.importNode(n, true));
        }
        return toXml(out);
    }

    private synchronized String cancel(String user, String mark) {
        for (Doc d : docs.getOrDefault(user, new ArrayList<>())) {
            if (!String.valueOf(d.mark).equals(mark)) continue;
            if (!d.cancelledByMark.isEmpty()) {
                return responseDoc(error(1, "ValidationError", "254", "Invoice with mark " + mark + " is already cancelled"));
            }
            d.cancelledByMark = String.valueOf(++lastMark);
            return responseDoc("<response><cancellationMark>" + d.cancelledByMark + "</cancellationMark><statusCode>Success</statusCode></response>");
        }
        return responseDoc(error(1, "ValidationError", "253", "Invoice with mark " + mark + " not found"));
    }

    private static String error(int index, String status, String code, String message) {
        return "<response><index>" + index + "</index><statusCode>" + status + "</statusCode><errors><error><message>"
                + message.replace("&", "&amp;").replace("<", "&lt;") + "</message><code>" + code + "</code></error></errors></response>";
    }

    private static String responseDoc(String responses) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><ResponseDoc>" + responses + "</ResponseDoc>";
    }

    /** Text of the first parent/child element under the invoice, "" when there is none. */
    private static String text(Element invoice, String parent, String child) {
        NodeList parents = invoice.getElementsByTagNameNS(INVOICE_NS, parent);
        if (parents.getLength() == 0) return "";
        NodeList children = ((Element) parents.item(0)).getElementsByTagNameNS(INVOICE_NS, child);
        return children.getLength() == 0 ? "" : children.item(0).getTextContent().trim();
    }

    private static void add(Element parent, String name, String value) {
        parent.appendChild(parent.getOwnerDocument().createElementNS(INVOICE_NS, name)).setTextContent(value);
    }

    private static Document parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(in);
    }

    private static String toXml(Node node) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        StringWriter out = new StringWriter();
        transformer.transform(new DOMSource(node), new StreamResult(out));
        return out.toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            query.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static String sha1(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02X", b));
        return hex.toString();
    }

    private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** java -cp target/test-classes mydata.MyDataServer [port [user key]...] */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        String[] users = args.length > 2 ? java.util.Arrays.copyOfRange(args, 1, args.length) : new String[]{"demo-user", "demo-key"};
        String base = new MyDataServer(10, users).start(port);
        System.out.println("myDATA stand-in at " + base + " (start the app with -Dmydata.base=" + base + "); users and keys: "
                + String.join(" ", users));
    }
}
