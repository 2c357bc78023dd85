// Stand-in for Alibaba Cloud STS, for local runs and tests only: answers AssumeRole over HTTPS on localhost with
// fresh made-up credentials and checks no signature. The SecurityToken is Base64 of the granted session as JSON.
// Start it from the project root: java stubs/StsStub.java PORT (it serves the certificate in stubs/localhost.p12).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StsStub {

	private static final char[] PASSWORD = "changeit".toCharArray();

	public static void main(String[] args) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/localhost.p12")) {
			store.load(in, PASSWORD);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", StsStub::handle);
		server.start();
		System.out.println("STS stand-in on https://localhost:" + args[0]);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] parts = pair.split("=", 2);
			params.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
		}
		String requestId = UUID.randomUUID().toString();
		// Any RoleArn is granted here, while Alibaba Cloud STS rejects a role that does not exist
		// or that the caller may not assume.
		String roleArn = params.get("RoleArn");
		String sessionName = params.get("RoleSessionName");
		String duration = params.get("DurationSeconds");
		String error = null;
		if (!"AssumeRole".equals(params.get("Action"))) {
			error = error("InvalidAction.NotFound", "Specified api is not found", requestId);
		} else if (roleArn == null || sessionName == null || duration == null) {
			error = error("MissingParameter", "RoleArn, RoleSessionName and DurationSeconds are required", requestId);
		} else if (!duration.matches("\\d{1,5}") || Long.parseLong(duration) < 900 || Long.parseLong(duration) > 43200) {
			error = error("InvalidParameter.DurationSeconds", "DurationSeconds must be from 900 to 43200", requestId);
		}
		if (error != null) {
			send(exchange, 400, error);
			return;
		}
		String expiration = Instant.now().truncatedTo(ChronoUnit.SECONDS).plusSeconds(Long.parseLong(duration)).toString();
		// The Policy parameter is only echoed back; real STS also checks its syntax and limits the
		// credentials by it.
		String session = "{\"RoleArn\":" + quote(roleArn) + ",\"RoleSessionName\":" + quote(sessionName)
				+ ",\"Policy\":" + quote(params.getOrDefault("Policy", "")) + ",\"Expiration\":" + quote(expiration) + "}";
		String token = Base64.getEncoder().encodeToString(session.getBytes(StandardCharsets.UTF_8));
		send(exchange, 200, "{\"RequestId\":" + quote(requestId)
				+ ",\"AssumedRoleUser\":{\"Arn\":" + quote(roleArn + "/" + sessionName) + ",\"AssumedRoleId\":" + quote(UUID.randomUUID() + ":" + sessionName) + "}"
				+ ",\"Credentials\":{\"AccessKeyId\":" + quote("STS." + UUID.randomUUID().toString().replace("-", ""))
				+ ",\"AccessKeySecret\":" + quote(UUID.randomUUID().toString().replace("-", ""))
				+ ",\"SecurityToken\":" + quote(token) + ",\"Expiration\":" + quote(expiration) + "}}");
	}

	private static String error(String code, String message, String requestId) {
		return "{\"RequestId\":" + quote(requestId) + ",\"Code\":" + quote(code) + ",\"Message\":" + quote(message) + "}";
	}

	private static String quote(String value) {
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void send(HttpExchange exchange, int status, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
