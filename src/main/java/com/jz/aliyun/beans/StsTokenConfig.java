/*
 * Options for one upload grant, built with of() and chained setters: how the object key is named
 * and placed, the host scheme, an optional CDN host, callback settings and the token lifetime in
 * seconds.
 */
package com.jz.aliyun.beans;

import lombok.Data;
import lombok.experimental.Accessors;

@Data(staticConstructor = "of")
@Accessors(chain = true)
public class StsTokenConfig {
	private boolean useSourceName;
	private boolean addHttp;
	private boolean enableHttps;
	private String prefix;
	private String suffix;
	private String saveDir;
	private String basePath;
	private String ext;
	private String callback;
	private String callbackBody;
	private String cdnHost;
	private String data;
	private long tokenExpireSeconds;
}
