package shopserver;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Stand-in for the shop's server, which can't be had here. The app reaches it through the
 * standard proxy setting (http.proxyHost, http.proxyPort), so the addresses the app names stay.
 * It stores each picture posted to the upload address whose extension is in the address's
 * filter, under upload/ of its folder, and answers in properties form: isSucc ("1" or "0"),
 * errorDesc, sysTime, and, on success, url and code of the stored picture. GET serves the
 * files of its folder, the stored pictures and the update's apk among them.
 */
public class ShopServer extends Dispatcher {

    private static final Pattern DISPOSITION_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final File folder;
    private final AtomicInteger count = new AtomicInteger();

    public ShopServer(File folder) {
        this.folder = folder;
    }

    /** Starts the stand-in on the given port (0 for any) and returns it. */
    public static MockWebServer start(File folder, int port) throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new ShopServer(folder));
        server.start(port);
        return server;
    }

    /** Arguments: the port and the folder to serve; runs until stopped. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        File folder = new File(args.length > 1 ? args[1] : ".");
        MockWebServer server = start(folder, port);
        System.out.println("shop server stand-in on 127.0.0.1:" + server.getPort() + ", serving "
                + folder.getAbsolutePath() + "; start the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="
                + server.getPort());
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        // Through a proxy the request line holds the whole address.
        HttpUrl url = HttpUrl.parse(request.getRequestLine().split(" ")[1]);
        if (url == null) {
            url = request.getRequestUrl();
        }
        if ("POST".equals(request.getMethod()) && url.encodedPath().equals("/upload/upload.asp")) {
            return upload(request, url);
        }
        File file = new File(folder, url.encodedPath());
        if ("GET".equals(request.getMethod()) && file.isFile()) {
            try {
                return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
            } catch (IOException e) {
                return new MockResponse().setResponseCode(500).setBody(e.toString());
            }
        }
        return new MockResponse().setResponseCode(404);
    }

    private MockResponse upload(RecordedRequest request, HttpUrl url) {
        String filter = url.queryParameter("filter");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(request.getHeader("Content-Type")));
        if (!boundary.find()) {
            return answer(false, "不是multipart表单", null, null);
        }
        String body = new String(request.getBody().clone().readByteArray(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            Map<String, String> params = new HashMap<String, String>();
            Matcher m = DISPOSITION_PARAM.matcher(part.substring(0, split));
            while (m.find()) {
                params.put(m.group(1), new String(m.group(2).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
            String name = params.get("filename");
            if (name == null) {
                continue;
            }
            int dot = name.lastIndexOf('.');
            String ext = dot < 0 ? "" : name.substring(dot).toLowerCase(Locale.ROOT);
            if (filter == null || ext.isEmpty() || !("|" + filter + "|").contains("|" + ext + "|")) {
                return answer(false, "不允许上传的文件类型: " + name, null, null);
            }
            String content = part.substring(split + 4, part.length() - 2);
            String code = "P" + count.incrementAndGet();
            File stored = new File(folder, "upload/" + code + ext);
            try {
                stored.getParentFile().mkdirs();
                Files.write(stored.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
            } catch (IOException e) {
                return answer(false, "保存失败: " + e, null, null);
            }
            return answer(true, "", url.resolve("/upload/" + stored.getName()).toString(), code);
        }
        return answer(false, "没有上传文件", null, null);
    }

    private static MockResponse answer(boolean succ, String errorDesc, String storedUrl, String code) {
        Properties p = new Properties();
        p.setProperty("isSucc", succ ? "1" : "0");
        p.setProperty("errorDesc", errorDesc);
        p.setProperty("sysTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()));
        if (succ) {
            p.setProperty("url", storedUrl);
            p.setProperty("code", code);
        }
        StringWriter out = new StringWriter();
        try {
            p.store(out, null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new MockResponse().setHeader("Content-Type", "text/plain; charset=utf-8").setBody(out.toString());
    }
}
