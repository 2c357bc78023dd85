/*
 * Tests StsTools against a local HTTPS STS server started once for the class, so no cloud account
 * is needed. Setup picks a free port, starts the server, makes JSSE trust its certificate and maps
 * the cn-beijing Sts endpoint to it. The signing tests check object keys, hosts, the Base64 policy
 * with its HMAC-SHA1 signature and the callback body. The temporary-token tests read back the
 * session that the server encodes into its security token, which StsTools returns in the signature
 * field.
 */
package com.jz.aliyun.tools;

import static org.junit.Assert.*;

import com.aliyun.oss.common.comm.IdleConnectionReaper;
import com.aliyuncs.exceptions.ClientException;
import com.aliyuncs.profile.DefaultProfile;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jz.aliyun.beans.AliyunConfig;
import com.jz.aliyun.beans.StsTokenConfig;
import com.jz.aliyun.beans.StsUploadInfo;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.BeforeClass;
import org.junit.Test;

public class StsToolsTest {

	@BeforeClass
	public static void startStsStub() throws Exception {
		// Binding port 0 lets the OS pick a free port; the socket is closed so the server can bind
		// that port.
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// main returns once the server has started; it keeps serving on its own threads for the
		// rest of the JVM.
		stubs.StsStub.main(new String[] { String.valueOf(port) });
		// These properties must be set before the default SSLContext is first built, or the SDK's
		// HTTPS calls would not trust the server's certificate.
		System.setProperty("javax.net.ssl.trustStore", "stubs/localhost.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		// Sends STS requests for region cn-beijing to the local server instead of the public
		// endpoint.
		DefaultProfile.addEndpoint("cn-beijing", "Sts", "localhost:" + port);
	}

	/**
	 * The secret set here is the key the signature test recomputes the HMAC with.
	 */
	private final StsTools tools = StsTools.getInstance(AliyunConfig.of()
			.setAccessKeyId("testKeyId").setAccessKeySecret("testKeySecret")
			.setEndpoint("oss-cn-beijing.aliyuncs.com").setBucketName("bucket"));

	/**
	 * Returns a new object on each call because tests change it through chained setters; with
	 * these values a generated key looks like "img/user/p-<hex>-s.png".
	 */
	private static StsTokenConfig tokenConfig() {
		return StsTokenConfig.of().setSaveDir("img/user").setBasePath("img").setExt("png")
				.setPrefix("p-").setSuffix("-s").setTokenExpireSeconds(900);
	}

	/**
	 * Base64, then UTF-8 text, then a JSON object; used for policies, callbacks and the server's
	 * security token.
	 */
	private static JsonObject decode(String base64) {
		return JsonParser.parseString(new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8)).getAsJsonObject();
	}

	@Test
	public void signUploadTaskSignsPolicyForKey() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		// The reaper tracks each live OSS client's connection manager, so an unchanged count shows
		// that the client used for signing was shut down.
		int connectionManagers = IdleConnectionReaper.size();
		StsUploadInfo info = tools.getSignUploadTask("user1", "photo.png", tokenConfig().setEnableHttps(true));
		assertEquals(connectionManagers, IdleConnectionReaper.size());
		assertTrue(info.getKey().matches("img/user/p-[0-9a-f]+-s\\.png"));
		assertEquals(info.getKey(), "img/user/" + info.getFileName());
		assertEquals("https://bucket.oss-cn-beijing.aliyuncs.com", info.getHost());
		assertEquals("testKeyId", info.getAccessKeyId());
		// A 2-second tolerance absorbs the clock tick between taking now and the call.
		assertEquals(now + 900, info.getExpire(), 2);
		assertNull(info.getCallback());
		String conditions = decode(info.getPolicy()).get("conditions").toString();
		// 5368709120 bytes is 5 × 1024³, a 5 GiB upload ceiling.
		assertTrue(conditions, conditions.contains("[\"content-length-range\",0,5368709120]"));
		assertTrue(conditions, conditions.contains("[\"starts-with\",\"$key\",\"img/user\"]"));
		// Recomputes the PostObject signature: Base64 of the HMAC-SHA1 of the Base64 policy
		// string.
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec("testKeySecret".getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		String expected = Base64.getEncoder().encodeToString(mac.doFinal(info.getPolicy().getBytes(StandardCharsets.UTF_8)));
		assertEquals(expected, info.getSignature());
	}

	@Test
	public void fileIdComesFromSourceNameOrIsNewEachCall() throws Exception {
		// With ext null the file name has no extension or dot, and without useSourceName each call
		// gets a new id.
		StsUploadInfo first = tools.getSignUploadTask("user1", "photo", tokenConfig().setExt(null));
		StsUploadInfo second = tools.getSignUploadTask("user1", "photo", tokenConfig().setExt(null));
		assertTrue(first.getFileName().matches("p-[0-9a-f]+-s"));
		assertNotEquals(first.getKey(), second.getKey());
		assertEquals("http://bucket.oss-cn-beijing.aliyuncs.com", first.getHost());
		// useSourceName keeps the given name and adds ".png" from ext.
		StsUploadInfo source = tools.getSignUploadTask("user1", "photo", tokenConfig().setUseSourceName(true));
		assertEquals("img/user/photo.png", source.getKey());
		assertEquals("photo.png", source.getFileName());
	}

	@Test
	public void callbackCarriesUploadFields() throws Exception {
		StsTokenConfig config = tokenConfig().setUseSourceName(true).setCallback("http://app.example/cb")
				.setCallbackBody("bucket=${bucket}").setData("d1");
		JsonObject callback = decode(tools.getSignUploadTask("user1", "my photo", config).getCallback());
		assertEquals("http://app.example/cb", callback.get("callbackUrl").getAsString());
		assertEquals("application/x-www-form-urlencoded", callback.get("callbackBodyType").getAsString());
		// fileId, path and fileName are form-encoded (space to "+", "/" to "%2F"), while host and
		// the ${...} variables pass through unchanged for OSS to fill in.
		assertEquals("bucket=${bucket}&host=http://bucket.oss-cn-beijing.aliyuncs.com&fileId=my+photo"
				+ "&path=img%2Fuser%2Fmy+photo.png&fileName=my+photo&mimeType=${mimeType}&imageInfo.format=${imageInfo.format}"
				+ "&imgHeight=${imageInfo.height}&imgWidth=${imageInfo.width}&data=d1", callback.get("callbackBody").getAsString());
		// The setters change config itself, so the cdnHost set here is still present in the next
		// call; it replaces the host field as given, without a scheme.
		String body = decode(tools.getSignUploadTask("user1", "a", config.setCdnHost("cdn.example")).getCallback()).get("callbackBody").getAsString();
		assertTrue(body, body.contains("&host=cdn.example&"));
		// An empty callback URL gives no callback at all.
		assertNull(tools.getSignUploadTask("user1", "a", config.setCallback("")).getCallback());
	}

	@Test
	public void temporaryUploadTokenCarriesIssuedCredentials() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		// saveDir "user" under basePath "img" still yields keys under "img/user/".
		StsUploadInfo info = tools.getTemporaryUploadToken("user1", "photo.png", tokenConfig().setSaveDir("user").setAddHttp(true).setEnableHttps(true));
		assertTrue(info.getKey(), info.getKey().matches("img/user/p-[0-9a-f]+-s\\.png"));
		assertEquals("https://bucket.oss-cn-beijing.aliyuncs.com", info.getHost());
		assertEquals(now + 900, info.getExpire(), 2);
		assertTrue(info.getAccessKeyId().startsWith("STS."));
		assertNotEquals("testKeySecret", info.getSecret());
		// RoleSessionName is the MD5 hex of the user id.
		JsonObject session = decode(info.getSignature());
		assertEquals(DigestUtils.md5Hex("user1"), session.get("RoleSessionName").getAsString());
		JsonObject statement = JsonParser.parseString(session.get("Policy").getAsString()).getAsJsonObject()
				.getAsJsonArray("Statement").get(0).getAsJsonObject();
		assertEquals("Allow", statement.get("Effect").getAsString());
		assertEquals("[\"oss:PutObject\",\"oss:InitMultipartUpload\",\"oss:UploadPart\",\"oss:ListParts\",\"oss:CompleteMultipartUpload\",\"oss:DeleteMultipartUpload\"]",
				statement.get("Action").toString());
		// Resources cover the bucket and everything under basePath "img".
		assertEquals("[\"acs:oss:*:*:bucket\",\"acs:oss:*:*:bucket/img/*\"]", statement.get("Resource").toString());
		// Each call makes a new AssumeRole request, and the server mints fresh credentials every
		// time.
		StsUploadInfo next = tools.getTemporaryUploadToken("user1", "photo.png", tokenConfig());
		assertNotEquals(info.getAccessKeyId(), next.getAccessKeyId());
		assertNotEquals(info.getSecret(), next.getSecret());
	}

	@Test
	public void temporaryUploadTokenKeyHostAndPolicyRules() throws Exception {
		StsUploadInfo info = tools.getTemporaryUploadToken("user1", "photo", tokenConfig().setUseSourceName(true).setExt(null));
		// Without addHttp the host has no scheme, and a saveDir that already begins with basePath
		// is not prefixed again.
		assertEquals("img/user/photo", info.getKey());
		assertEquals("bucket.oss-cn-beijing.aliyuncs.com", info.getHost());
		info = tools.getTemporaryUploadToken("user1", "photo", tokenConfig().setUseSourceName(true).setBasePath("/").setAddHttp(true));
		assertEquals("http://bucket.oss-cn-beijing.aliyuncs.com", info.getHost());
		assertEquals("img/user/photo.png", info.getKey());
		String policy = decode(info.getSignature()).get("Policy").getAsString();
		// basePath "/" widens the granted resource to the whole bucket.
		assertTrue(policy, policy.contains("[\"acs:oss:*:*:bucket\",\"acs:oss:*:*:bucket/*\"]"));
	}

	@Test
	public void temporaryUploadTokenPassesStsErrors() throws Exception {
		try {
			// 899 is one second under the server's 900-second minimum; its error code reaches the
			// caller in a ClientException.
			tools.getTemporaryUploadToken("user1", "photo", tokenConfig().setTokenExpireSeconds(899));
			fail("expected the STS error");
		} catch (ClientException e) {
			assertEquals("InvalidParameter.DurationSeconds", e.getErrCode());
		}
	}
}
