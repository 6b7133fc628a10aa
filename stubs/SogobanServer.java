// Stand-in for the Sogoban records server, the Perl CGI /cgi-bin/sogoban-server.pl on
// www.game-records.example, which can't be had. It serves the built site folder and keeps
// players and level records in memory only. Start: java stubs/SogobanServer.java DIR
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class SogobanServer
{
    static final int OPEN_LEVELS = 20; // the levels anyone may play

    static class LevelRec
    {
	String topStepUser = "-";
	int topStep;
	String topTimeUser = "-";
	int topTime;
	int playCount;
    }

    static Map<String, String> passwords = new HashMap<>();
    static Map<String, Integer> userMaxPassed = new HashMap<>();
    static Map<Integer, LevelRec> levelRecs = new HashMap<>();
    static int levelFiles;

    public static void main(String[] args) throws Exception
    {
	Path site = Path.of(args[0]);
	levelFiles = new File(args[0], "lvl").list().length;

	HttpServer server = HttpServer.create(
	    new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
	server.createContext("/", exchange -> {
	    String path = exchange.getRequestURI().getPath();
	    Path file = site.resolve("." + path);
	    int code = 200;
	    byte[] body;

	    if (exchange.getRequestMethod().equals("POST") &&
		path.equals("/cgi-bin/sogoban-server.pl"))
		body = (answer(readForm(exchange)) + "\n").getBytes(StandardCharsets.UTF_8);
	    else if (Files.isRegularFile(file))
		body = Files.readAllBytes(file);
	    else {
		code = 404;
		body = "Not found\n".getBytes(StandardCharsets.UTF_8);
	    }

	    boolean head = exchange.getRequestMethod().equals("HEAD");
	    exchange.sendResponseHeaders(code, head ? -1 : body.length);
	    if (!head) exchange.getResponseBody().write(body);
	    exchange.close();
	});
	server.start();
	System.out.println("Sogoban records stand-in serving " + site + " on 127.0.0.1:80");
    }

    static Map<String, String> readForm(HttpExchange exchange) throws java.io.IOException
    {
	Map<String, String> form = new HashMap<>();
	String content = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	for (String pair : content.split("&")) {
	    String[] kv = pair.split("=", 2);
	    if (kv.length == 2)
		form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
			 URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
	}
	return form;
    }

    // mode=get answers 1:R:M:SU:S:TU:T:P, mode=put records the pass and answers M
    static String answer(Map<String, String> form)
    {
	String username = form.get("username");
	String password = form.get("password");
	int level = Integer.parseInt(form.get("level"));

	if (!username.equals("?"))
	    passwords.putIfAbsent(username, password); // signing up
	boolean isRegUser = password.equals(passwords.get(username));
	LevelRec rec = levelRecs.computeIfAbsent(level, l -> new LevelRec());

	if (form.get("mode").equals("put")) {
	    String user = isRegUser ? username : "?";
	    int step = Integer.parseInt(form.get("step"));
	    int time = Integer.parseInt(form.get("time"));
	    if (rec.playCount == 0 || step < rec.topStep) {
		rec.topStep = step;
		rec.topStepUser = user;
	    }
	    if (rec.playCount == 0 || time < rec.topTime) {
		rec.topTime = time;
		rec.topTimeUser = user;
	    }
	    rec.playCount++;
	    if (isRegUser)
		userMaxPassed.merge(username, level, Math::max);
	}

	int maxLevel = isRegUser ?
	    Math.min(userMaxPassed.getOrDefault(username, 0) + 1, levelFiles) : OPEN_LEVELS;

	if (form.get("mode").equals("put"))
	    return Integer.toString(maxLevel);
	return "1:" + (isRegUser ? "Y" : "N") + ":" + maxLevel +
	    ":" + rec.topStepUser + ":" + rec.topStep +
	    ":" + rec.topTimeUser + ":" + rec.topTime +
	    ":" + rec.playCount;
    }
}
