/*
 * Issues direct-upload credentials for an OSS bucket in one of two ways: temporary STS credentials
 * limited by a JSON session policy to the bucket and a base path, or a POST policy signed with the
 * account's own key. Both methods build an object key from a file id, the save directory and an
 * optional extension. They can also attach a Base64 callback whose form-encoded body carries the
 * host, file id, path, client file name and OSS placeholders. The only shared state is the
 * AliyunConfig given to getInstance, and each call creates its own SDK client.
 */
package com.jz.aliyun.tools;

import com.aliyun.oss.OSSClient;
import com.aliyun.oss.common.utils.BinaryUtil;
import com.aliyun.oss.model.MatchMode;
import com.aliyun.oss.model.PolicyConditions;
import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.exceptions.ClientException;
import com.aliyuncs.exceptions.ServerException;
import com.aliyuncs.http.MethodType;
import com.aliyuncs.http.ProtocolType;
import com.aliyuncs.profile.DefaultProfile;
import com.aliyuncs.profile.IClientProfile;
import com.aliyuncs.sts.model.v20150401.AssumeRoleRequest;
import com.aliyuncs.sts.model.v20150401.AssumeRoleResponse;
import com.jz.aliyun.beans.AliyunConfig;
import com.jz.aliyun.beans.StsTokenConfig;
import com.jz.aliyun.beans.StsUploadInfo;
import com.jz.common.utils.json.GsonTools;
import com.jz.common.utils.jz.IdTools;
import com.jz.common.utils.security.EncryptionTools;
import com.jz.common.utils.text.StringTools;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StsTools {



	private final static Logger logger = LoggerFactory.getLogger(StsTools.class);

	private static final String REGION_CN_BEIJING = "cn-beijing"; 

	private static final String STS_API_VERSION = "2015-04-01";
	/**
	 * Role assumed by the STS call; the session policy from buildPolicy limits what the returned
	 * credentials may do under this role.
	 */
	private static final String roleArn = "acs:ram::ACCOUNT_ID:role/ramonlyupload";  //角色RAM
	private AliyunConfig config;
	
	private StsTools(AliyunConfig config) {
		super();
		this.config=config;
	}
	
	/**
	 * Returns a new instance on every call, with no caching, so each caller supplies its own
	 * config.
	 */
	public static StsTools getInstance(AliyunConfig config) {
		return new StsTools(config);
	}

	
	/**
	 * With useSourceName the client name is used unchanged, so two uploads of the same name get
	 * the same key; otherwise the id is prefix + IdTools.encode(identity + 10 random chars) +
	 * suffix, each affix passed through StringTools.ternary.
	 */
	private String getFileId(String identity,String clientFileName,StsTokenConfig tokenConfig)
	{
		if(tokenConfig.isUseSourceName())
		{
			return clientFileName;
		}else {
			return StringTools.ternary(tokenConfig.getPrefix())+IdTools.encode(identity+StringTools.RandomString.random(10))+StringTools.ternary(tokenConfig.getSuffix());
		}
	}
	
	/**
	 * Appends to the caller's base body, so that body should already hold any leading parameters;
	 * fileId, path, fileName and data are URL-encoded as UTF-8, while host is added raw and only
	 * when not blank.
	 */
	private String getCallbackBody(
			String callbackBody,
			String host,
			String fileId,
			String savePath,
			String data,
			String clientFileName) throws UnsupportedEncodingException {
		if(StringTools.isNotEmptyAndBlank(host))
		{
			callbackBody=callbackBody+"&host="+host;
		}
		callbackBody=callbackBody+"&fileId="+URLEncoder.encode(fileId,"UTF-8");
		callbackBody=callbackBody+"&path="+URLEncoder.encode(savePath,"UTF-8");
		callbackBody=callbackBody+"&fileName="+URLEncoder.encode(clientFileName,"UTF-8");
		// The ${...} tokens are OSS callback variables, which OSS fills in when it calls back;
		// they are not encoded here so OSS can still find them.
		callbackBody=callbackBody+"&mimeType=${mimeType}&imageInfo.format=${imageInfo.format}&imgHeight=${imageInfo.height}&imgWidth=${imageInfo.width}";
		callbackBody=callbackBody+"&data="+URLEncoder.encode(StringTools.ternary(data),"UTF-8");
		return callbackBody;
	}

	/**
	 * sts临时上传
	 * @param identity 身份id
	 * @param clientFileName 客户端文件名
	 * @param tokenConfig 配置
	 * @return 上传信息
	 * @throws Exception
	 */
	public StsUploadInfo getTemporaryUploadToken(String identity,String clientFileName,StsTokenConfig tokenConfig)throws Exception { 
		String fileId=getFileId(identity, clientFileName, tokenConfig);
		
		String path=tokenConfig.getSaveDir();
		// When saveDir is not already basePath or under "basePath/", basePath is prefixed. For example,
		// basePath "img" and saveDir "user" give "img/user/", and saveDir "imgx/a" gives "img/imgx/a/".
		// A basePath of "/" grants the whole bucket, so saveDir is then used as it is.
		if(!"/".equals(tokenConfig.getBasePath()) && !(path+"/").startsWith(tokenConfig.getBasePath()+"/"))
		{
			path=tokenConfig.getBasePath()+"/"+path;
		}
		if(!path.endsWith("/"))
		{
			path=path+"/";
		}
		
		// Key is directory + fileId + optional ".ext"; for example "img/user/" + "a1b2" + ".jpg"
		// gives "img/user/a1b2.jpg".
		path=path+fileId;
		
		if(StringTools.isNotEmptyAndBlank(tokenConfig.getExt()))
		{
			path=path+"."+tokenConfig.getExt();
		}
		StsUploadInfo info=StsUploadInfo.of();
		// The MD5 of the identity gives each identity a fixed-length session name.
		String roleSessionName = EncryptionTools.MD5(identity);
		// The policy is built from basePath, not from the computed key, so the credentials cover
		// every key under basePath.
		String policy=buildPolicy(tokenConfig.getBasePath(), config.getBucketName());
		AssumeRoleResponse resp =assumeRole(
				this.config.getAccessKeyId(), 
				this.config.getAccessKeySecret(),
				roleArn, roleSessionName,
				policy, ProtocolType.HTTPS, 
				tokenConfig.getTokenExpireSeconds());
		
		// Host is "bucket.endpoint"; a scheme is prefixed only when addHttp is set, using https or
		// http per enableHttps.
		String ossHost=this.config.getBucketName()+"."+this.config.getEndpoint();
		if(tokenConfig.isAddHttp())
		{
			ossHost = (tokenConfig.isEnableHttps() ? "https://" : "http://")+ossHost;
		}
		// The signature field carries the STS security token, and expire is in epoch seconds,
		// counted from now plus the same duration passed to assumeRole.
		info.setAccessKeyId(resp.getCredentials().getAccessKeyId())
		.setSecret(resp.getCredentials().getAccessKeySecret())
		.setHost(ossHost)
		.setKey(path)
		.setSignature(resp.getCredentials().getSecurityToken())
		.setExpire(System.currentTimeMillis()/1000+tokenConfig.getTokenExpireSeconds());
		
		// A callback is attached only when a callback URL is set; the host in its body is cdnHost,
		// falling back to ossHost through the two-argument ternary.
		if(StringTools.isNotEmpty(tokenConfig.getCallback()))
		{
			String callbackBody= getCallbackBody(
					tokenConfig.getCallbackBody(),
					StringTools.ternary(tokenConfig.getCdnHost(),ossHost),
					fileId,
					path,
					tokenConfig.getData(),
					clientFileName);
			logger.info("set callback {}, {}",tokenConfig.getCallback(),callbackBody);
			info.setCallback(genCallback(
					tokenConfig.getCallback(),
					callbackBody));
		}
		
		return info;
	}



	/**
	 * 签名上传
	 * @param identity 身份id
	 * @param clientFileName 文件名
	 * @param tokenConfig 配置
	 * @return 签名上传任务
	 * @throws UnsupportedEncodingException
	 */
	public StsUploadInfo getSignUploadTask(String identity,String clientFileName,StsTokenConfig tokenConfig) 
			throws UnsupportedEncodingException {

		// Signs with the account's own key rather than STS credentials; the client is only used to
		// sign and is shut down once the signature is computed.
		OSSClient client = new OSSClient(config.getEndpoint(), config.getAccessKeyId(), config.getAccessKeySecret());
		
		String ossHost=config.getBucketName()+"."+config.getEndpoint();
		
		// Unlike the STS path, a scheme is always added here.
		ossHost = (tokenConfig.isEnableHttps() ? "https://" : "http://")+ossHost;
		
		// Milliseconds here for the Date, while the expire field later gets seconds (expireEndTime
		// / 1000).
		long expireEndTime = System.currentTimeMillis() + tokenConfig.getTokenExpireSeconds() * 1000;
		Date expiration = new Date(expireEndTime);

        PolicyConditions policyConds = new PolicyConditions();
        policyConds.addConditionItem(PolicyConditions.COND_CONTENT_LENGTH_RANGE, 0, 5368709120L);
        // Restricts keys to those starting with saveDir as given; basePath is not applied on this
        // path.
        policyConds.addConditionItem(MatchMode.StartWith,PolicyConditions.COND_KEY, tokenConfig.getSaveDir());
        
        // The form needs the policy Base64-encoded, but the signature is computed over the raw
        // JSON policy, so both come from postPolicy.
        String postPolicy = client.generatePostPolicy(expiration, policyConds);
        byte[] binaryData = postPolicy.getBytes("UTF-8");
        String encodedPolicy = BinaryUtil.toBase64String(binaryData);
        String postSignature = client.calculatePostSignature(postPolicy);
        client.shutdown();
        
		String fileId=getFileId(identity, clientFileName, tokenConfig);
		String fileName = fileId;
		if(StringTools.isNotEmptyAndBlank(tokenConfig.getExt()))
		{
			fileName=fileName+"."+tokenConfig.getExt();
		}
		// Joined with a single "/"; for example saveDir "user" and fileName "a1b2.jpg" give
		// "user/a1b2.jpg".
		String savePath=tokenConfig.getSaveDir()+"/"+fileName;
		StsUploadInfo info=StsUploadInfo.of()
		.setAccessKeyId(this.config.getAccessKeyId())
		.setHost(ossHost)
		.setPolicy(encodedPolicy)
		.setSignature(postSignature)
		.setKey(savePath)
		.setFileName(fileName)
		.setExpire(expireEndTime/1000);
		
		if(StringTools.isNotEmpty(tokenConfig.getCallback()))
		{
			String callbackBody= getCallbackBody(
					tokenConfig.getCallbackBody(),
					StringTools.ternary(tokenConfig.getCdnHost(),ossHost),
					fileId,
					savePath,
					tokenConfig.getData(),
					clientFileName);
			logger.info("set callback {}, {}",tokenConfig.getCallback(),callbackBody);
			info.setCallback(genCallback(
					tokenConfig.getCallback(),
					callbackBody));
		}
		
		return info;
	}
	
	
    private String buildPolicy(String basepath,String bucket) {
        List<String> actions = new ArrayList<>();
        actions.add("oss:PutObject");
        actions.add("oss:InitMultipartUpload");
        actions.add("oss:UploadPart");
        actions.add("oss:ListParts");
        actions.add("oss:CompleteMultipartUpload");
        actions.add("oss:DeleteMultipartUpload");

        List<String> resources = new ArrayList<>();
        resources.add("acs:oss:*:*:"+bucket);
        if("/".equals(basepath))
        {
        	resources.add("acs:oss:*:*:"+bucket+"/*");
        }else {
        	resources.add("acs:oss:*:*:"+bucket+"/"+basepath+"/*");
        }

        Map<String, Object> statement = new HashMap<>();
        statement.put("Action", actions);
        statement.put("Resource", resources);
        statement.put("Effect", "Allow");

        Map<String, Object> policy = new HashMap<>();
        policy.put("Statement", Arrays.asList(statement));
        // "1" is the RAM policy syntax version, not a version of this code.
        policy.put("Version", "1");
        return GsonTools.gson.toJson(policy);
    }
    

	private  AssumeRoleResponse assumeRole(String accessKeyId, String accessKeySecret, String roleArn, String roleSessionName, String policy,
			ProtocolType protocolType, long durationSeconds) throws ServerException, ClientException {
		// 创建一个 Aliyun Acs Client, 用于发起 OpenAPI 请求
		IClientProfile profile = DefaultProfile.getProfile(REGION_CN_BEIJING, accessKeyId, accessKeySecret);
		// A new client per request, built with the account key and the fixed cn-beijing region.
		DefaultAcsClient client = new DefaultAcsClient(profile);

		// 创建一个 AssumeRoleRequest 并设置请求参数
		final AssumeRoleRequest request = new AssumeRoleRequest();
		request.setVersion(STS_API_VERSION);
		request.setMethod(MethodType.POST);
		request.setProtocol(protocolType);

		request.setRoleArn(roleArn);
		request.setRoleSessionName(roleSessionName);
		request.setPolicy(policy);
		// The same duration drives the expire value reported to the client, so the two stay in
		// step.
		request.setDurationSeconds(durationSeconds);

		// 发起请求，并得到response
		return client.getAcsResponse(request);
	}
	
    /**
     * 根据OSS API的要求，构造上传回调所需要的参数，并进行Base64编码
     * @throws UnsupportedEncodingException 
     */
    private  String genCallback(String callbackUrl,String callbackBody) throws UnsupportedEncodingException {
        // OSS expects the callback parameter as Base64 of this JSON object; getBytes() without a
        // charset uses the platform default encoding.
        Map<String, String> callback = new HashMap<>();
        callback.put("callbackUrl", callbackUrl);
        callback.put("callbackBody", callbackBody);
        // Matches the form-encoded body produced by getCallbackBody, so OSS sends it as form
        // fields.
        callback.put("callbackBodyType", "application/x-www-form-urlencoded");
        return new String(Base64.encodeBase64(GsonTools.gson.toJson(callback).getBytes()));
    }
}
