/*
 * Holds the OSS access key pair, endpoint and bucket name; Lombok adds chained setters and a
 * static of() factory.
 */
package com.jz.aliyun.beans;

import lombok.Data;
import lombok.experimental.Accessors;

@Data(staticConstructor = "of")
@Accessors(chain = true)
public class AliyunConfig {
	private String accessKeyId;
	private String accessKeySecret;
	private String endpoint;
	private String bucketName;
}
