// A stand-in for bash.im for local runs and tests: a small HTTP server on 127.0.0.1 that the app
// reaches as its HTTP proxy (http.proxyHost/http.proxyPort). It renders the site's sections from
// the made-up quotes in stubs/site/quotes.txt, read again on each request, in windows-1251.
// Requests for other hosts and CONNECT (https tunnels) are refused, so nothing leaves the machine.
// Run: java stubs/site/standin/BORAWStandInSite.java [port [data file]]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BORAWStandInSite {

	static final Charset PAGE_CHARSET = Charset.forName("windows-1251");
	static final int PER_PAGE = 5;
	static final Pattern PAGED = Pattern.compile("/(index|byrating)(?:/(\\d+))?/?");

	static class Quote {
		String id, date, body;
		int rating;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Path data = Paths.get(args.length > 1 ? args[1] : "stubs/site/quotes.txt");
		start(port, data);
		System.out.println("bash.im stand-in on 127.0.0.1:" + port + " (use it as the HTTP proxy), data " + data);
	}

	/** Starts the site on the loopback address; stop it with stop(0). */
	public static HttpServer start(int port, Path dataFile) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange, dataFile);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	static void handle(HttpExchange ex, Path dataFile) throws IOException {
		if ("CONNECT".equalsIgnoreCase(ex.getRequestMethod())) {
			send(ex, 405, "Tunnels are refused here");
			return;
		}
		String host = ex.getRequestURI().getHost();
		if (host == null)
			host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
		if (!host.equalsIgnoreCase("www.bash.im") && !host.equalsIgnoreCase("bash.im")) {
			send(ex, 403, "Only bash.im is served here, not " + host);
			return;
		}
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getQuery();
		List<Quote> all = load(dataFile);
		List<Quote> byRating = new ArrayList<>(all);
		byRating.sort(Comparator.comparingInt((Quote q) -> q.rating).reversed());
		String page = null;

		Matcher paged = PAGED.matcher(path == null ? "" : path);
		if (paged.matches()) {
			String section = paged.group(1);
			List<Quote> list = section.equals("index") ? all : byRating;
			int last = Math.max(1, (list.size() + PER_PAGE - 1) / PER_PAGE);
			int num = paged.group(2) == null ? 0 : Integer.parseInt(paged.group(2));
			if (num == 0)
				num = 1; // the section's own address and page 0 show its first page
			if (num <= last) {
				String pager = "<div class=\"pager\"><form action=\"/" + section + "\" method=\"get\">"
						+ "<input type=\"text\" name=\"page\" class=\"page\" min=\"1\" max=\"" + last + "\" value=\"" + num + "\"></form>"
						+ (num < last ? " <a class=\"next\" href=\"/" + section + "/" + (num + 1) + "\">следующая</a>" : "")
						+ "</div>\n";
				page = render(section, list.subList((num - 1) * PER_PAGE, Math.min(num * PER_PAGE, list.size())), pager);
			}
		} else if ("/random".equals(path)) {
			List<Quote> shuffled = new ArrayList<>(all);
			Collections.shuffle(shuffled);
			page = render("random", shuffled.subList(0, Math.min(7, shuffled.size())), "");
		} else if ("/best".equals(path)) {
			page = render("best", byRating.subList(0, Math.min(10, byRating.size())), "");
		} else if ("/abyss".equals(path)) {
			int part = 0;
			if (query != null && query.matches("part=\\d+"))
				part = Integer.parseInt(query.substring(5));
			List<Quote> parts = new ArrayList<>(); // the abyss runs from the oldest quotes, endlessly
			for (int i = 0; i < PER_PAGE && !all.isEmpty(); i++)
				parts.add(all.get(all.size() - 1 - (part * PER_PAGE + i) % all.size()));
			page = render("abyss", parts, "<div class=\"pager\"><a class=\"next\" href=\"/abyss?part=" + (part + 1) + "\">ещё</a></div>\n");
		} else if ("/abysstop".equals(path)) {
			List<Quote> older = new ArrayList<>(all.subList(all.size() / 2, all.size()));
			older.sort(Comparator.comparingInt((Quote q) -> q.rating).reversed());
			page = render("abysstop", older, "");
		} else if ("/abyssbest".equals(path)) {
			List<Quote> everyOther = new ArrayList<>();
			for (int i = 1; i < all.size(); i += 2)
				everyOther.add(all.get(i));
			page = render("abyssbest", everyOther, "");
		}

		// Paths not matched above get 404 here, the /quote/<id> links that render writes included,
		// though bash.im serves each quote at that address.
		if (page == null)
			send(ex, 404, "Not found: " + path);
		else
			send(ex, 200, page);
	}

	/** Reads "id|date|rating" lines each followed by body lines up to a blank line; '#' lines are comments. */
	static List<Quote> load(Path dataFile) throws IOException {
		List<Quote> quotes = new ArrayList<>();
		Quote current = null;
		for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
			if (line.startsWith("#"))
				continue;
			if (line.trim().isEmpty()) {
				current = null;
			} else if (current == null) {
				String[] head = line.split("\\|");
				current = new Quote();
				current.id = head[0].trim();
				current.date = head[1].trim();
				current.rating = Integer.parseInt(head[2].trim());
				current.body = "";
				quotes.add(current);
			} else {
				current.body += (current.body.isEmpty() ? "" : "<br>") + line;
			}
		}
		return quotes;
	}

	static String render(String section, List<Quote> quotes, String pager) {
		StringBuilder sb = new StringBuilder();
		// Pages hold only the pager and the quotes, without the header and menus that bash.im
		// pages carry.
		sb.append("<!DOCTYPE html>\n<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1251\">")
				.append("<title>Цитатник Рунета: ").append(section).append("</title></head>\n<body><div id=\"body\">\n")
				.append(pager);
		for (Quote q : quotes) {
			sb.append("<div class=\"quote\">\n<div class=\"actions\"><span class=\"rating-o\"><span class=\"rating\">")
					.append(q.rating).append("</span></span> <span class=\"date\">").append(q.date)
					.append("</span> <a href=\"/quote/").append(q.id).append("\" class=\"id\">#").append(q.id).append("</a></div>\n")
					.append("<div class=\"text\">").append(q.body).append("</div>\n</div>\n");
		}
		return sb.append(pager).append("</div></body></html>\n").toString();
	}

	static void send(HttpExchange ex, int code, String text) throws IOException {
		byte[] bytes = text.getBytes(PAGE_CHARSET);
		ex.getResponseHeaders().set("Content-Type", (code == 200 ? "text/html" : "text/plain") + "; charset=windows-1251");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
