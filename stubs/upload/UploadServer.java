// Stand-in for the server that receives yyb's uploads, which can't be had here: a small HTTP server that
// saves the file part of each multipart POST in the folder it is given, under the filename that the part
// carries, and answers with that saved name on one line.
// Run: java stubs/upload/UploadServer.java PORT DIR (PORT 0 takes any free one).
package upload;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class UploadServer {

	public static HttpServer start(int port, final File dir) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			String boundary = type.substring(type.indexOf("boundary=") + "boundary=".length());
			byte[] body = exchange.getRequestBody().readAllBytes();
			// one byte a char, so that indexes in the text are indexes in the body
			String text = new String(body, StandardCharsets.ISO_8859_1);
			int name = text.indexOf("filename=\"") + "filename=\"".length();
			String saved = new File(text.substring(name, text.indexOf('"', name))).getName();
			int start = text.indexOf("\r\n\r\n", name) + 4;
			int end = text.indexOf("\r\n--" + boundary, start);
			Files.write(new File(dir, saved).toPath(), Arrays.copyOfRange(body, start, end));
			byte[] answer = (saved + "\n").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("UploadServer on port " + server.getAddress().getPort());
	}
}
