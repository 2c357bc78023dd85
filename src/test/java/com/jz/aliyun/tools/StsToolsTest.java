package com.jz.aliyun.tools;

import static org.junit.Assert.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jz.aliyun.beans.AliyunConfig;
import com.jz.aliyun.beans.StsTokenConfig;
import com.jz.aliyun.beans.StsUploadInfo;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class StsToolsTest {

	private final StsTools tools = StsTools.getInstance(AliyunConfig.of()
			.setAccessKeyId("testKeyId").setAccessKeySecret("testKeySecret")
			.setEndpoint("oss-cn-beijing.aliyuncs.com").setBucketName("bucket"));

	private static StsTokenConfig tokenConfig() {
		return StsTokenConfig.of().setSaveDir("img/user").setBasePath("img").setExt("png")
				.setPrefix("p-").setSuffix("-s").setTokenExpireSeconds(900);
	}

	private static JsonObject decode(String base64) {
		return JsonParser.parseString(new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8)).getAsJsonObject();
	}

	@Test
	public void signUploadTaskSignsPolicyForKey() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		StsUploadInfo info = tools.getSignUploadTask("user1", "photo.png", tokenConfig().setEnableHttps(true));
		assertTrue(info.getKey().matches("img/user/p-[0-9a-f]+-s\\.png"));
		assertEquals(info.getKey(), "img/user/" + info.getFileName());
		assertEquals("https://bucket.oss-cn-beijing.aliyuncs.com", info.getHost());
		assertEquals("testKeyId", info.getAccessKeyId());
		assertEquals(now + 900, info.getExpire(), 2);
		assertNull(info.getCallback());
		String conditions = decode(info.getPolicy()).get("conditions").toString();
		assertTrue(conditions, conditions.contains("[\"content-length-range\",0,5368709120]"));
		assertTrue(conditions, conditions.contains("[\"starts-with\",\"$key\",\"img/user\"]"));
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec("testKeySecret".getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		String expected = Base64.getEncoder().encodeToString(mac.doFinal(info.getPolicy().getBytes(StandardCharsets.UTF_8)));
		assertEquals(expected, info.getSignature());
	}

	@Test
	public void fileIdComesFromSourceNameOrIsNewEachCall() throws Exception {
		StsUploadInfo first = tools.getSignUploadTask("user1", "photo", tokenConfig().setExt(null));
		StsUploadInfo second = tools.getSignUploadTask("user1", "photo", tokenConfig().setExt(null));
		assertTrue(first.getFileName().matches("p-[0-9a-f]+-s"));
		assertNotEquals(first.getKey(), second.getKey());
		assertEquals("http://bucket.oss-cn-beijing.aliyuncs.com", first.getHost());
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
		assertEquals("bucket=${bucket}&host=http://bucket.oss-cn-beijing.aliyuncs.com&fileId=my+photo"
				+ "&path=img%2Fuser%2Fmy+photo.png&fileName=my+photo&mimeType=${mimeType}&imageInfo.format=${imageInfo.format}"
				+ "&imgHeight=${imageInfo.height}&imgWidth=${imageInfo.width}&data=d1", callback.get("callbackBody").getAsString());
		String body = decode(tools.getSignUploadTask("user1", "a", config.setCdnHost("cdn.example")).getCallback()).get("callbackBody").getAsString();
		assertTrue(body, body.contains("&host=cdn.example&"));
		assertNull(tools.getSignUploadTask("user1", "a", config.setCallback("")).getCallback());
	}
}
