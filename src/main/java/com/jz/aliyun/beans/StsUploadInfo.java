/*
 * Upload grant handed to a client: credentials, host, object key and file name, a Base64 policy
 * with its signature, an optional callback and an expiry in epoch seconds.
 */
package com.jz.aliyun.beans;

import lombok.Data;
import lombok.experimental.Accessors;

@Data(staticConstructor = "of")
@Accessors(chain = true)
public class StsUploadInfo {
	private String accessKeyId;
	private String secret;
	private String host;
	private String key;
	private String signature;
	private String policy;
	private String fileName;
	private String callback;
	private long expire;
}
