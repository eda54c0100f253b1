package com.talnevio.ring.https;

import android.util.Base64;

import com.talnevio.ring.model.Upload;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 文件的 OSS 表单上传（PostObject）：用 Upload 中的密钥签名上传策略，
 * 以 multipart/form-data 把文件 POST 到 Upload 的 host。在调用线程中同步执行。
 */
public class UpdataEntity {

	private static final String BOUNDARY = "----UpdataEntityBoundary7d93b1";

	/**
	 * @param path        本地文件
	 * @param contentType 文件类型，为 null 时是 application/octet-stream
	 * @return 上传成功时为对象名（Upload 的 key），否则为 null
	 */
	public static String post(String path, Upload model, String contentType)
			throws InvalidKeyException, NoSuchAlgorithmException, IOException {
		String policy = "{\"expiration\":\"" + model.getExpiration()
				+ "\",\"conditions\":[[\"eq\",\"$key\",\"" + model.getKey() + "\"]]}";
		String encodedPolicy = Base64.encodeToString(policy.getBytes("UTF-8"), Base64.NO_WRAP);
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(model.getAccessKeySecret().getBytes("UTF-8"), "HmacSHA1"));
		String signature = Base64.encodeToString(mac.doFinal(encodedPolicy.getBytes("UTF-8")),
				Base64.NO_WRAP);

		File file = new File(path);
		HttpURLConnection conn = (HttpURLConnection) new URL(model.getHost()).openConnection();
		conn.setConnectTimeout(15 * 1000);
		conn.setReadTimeout(15 * 1000);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		OutputStream out = null;
		try {
			out = conn.getOutputStream();
			writeField(out, "key", model.getKey());
			writeField(out, "OSSAccessKeyId", model.getAccessKeyId());
			writeField(out, "policy", encodedPolicy);
			writeField(out, "Signature", signature);
			out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
					+ file.getName() + "\"\r\nContent-Type: "
					+ (contentType == null ? "application/octet-stream" : contentType) + "\r\n\r\n")
					.getBytes("UTF-8"));
			InputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			} finally {
				in.close();
			}
			out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			out.close();
			int code = conn.getResponseCode();
			return code >= 200 && code < 300 ? model.getKey() : null;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} finally {
				conn.disconnect();
			}
		}
	}

	private static void writeField(OutputStream out, String name, String value) throws IOException {
		out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
				+ value + "\r\n").getBytes("UTF-8"));
	}
}
