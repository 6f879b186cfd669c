/*
 * Static HTTP helpers: choosing a local file name for a download from its URL or
 * Content-Disposition header, reading a GET response body as one string with the Apache client,
 * and reading a JSON string field with a fallback. Downloader uses getFileName to name the files
 * it saves.
 */
package cn.obvanex.m.sinkiang;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils {
	/**
	 * 获得连接的Content-Type
	 * @param conn
	 * @param url
	 * @return
	 */
	public static String getHttpHeaders(HttpURLConnection conn, String url) {		
		// Returns only the connection's Content-Type value.
		return conn.getContentType();
	}

	/**
	 * 获得指定文件的文件名 
	 * 1、 优先根据url截文件名
	 * 2、 如果url截不到文件名，则从 content-disposition 截文件名
	 * 3、 如果都没有，则设置默认值 UUID+.tmp
	 * @param url
	 * @return
	 */
	public static String getFileName(HttpURLConnection conn, String url) {
		String filename = url.substring(url.lastIndexOf('/') + 1);
		// 获取文件名
		if (filename == null || !isPlainName(filename)) {
			// 如果获取不到文件名称
			for (int i = 0; conn != null; i++) {
				String header = conn.getHeaderField(i);
				if (header == null) {
					break;
				}
				String key = conn.getHeaderFieldKey(i);
				if (key != null && "content-disposition".equals(key.toLowerCase())) {
					// Captures the filename value up to a quote or semicolon; e.g. attachment;
					// filename="dl/x.apk" gives dl/x.apk, which the next step cuts after the last
					// slash or backslash to x.apk.
					Matcher m = Pattern.compile("filename=\"?([^\";]*)", Pattern.CASE_INSENSITIVE).matcher(header);
					if (m.find()) {
						String value = m.group(1);
						String name = value.substring(Math.max(value.lastIndexOf('/'), value.lastIndexOf('\\')) + 1);
						if (isPlainName(name))
							return name;
					}
				}
			}
			// A header name that fails isPlainName is passed over and the scan continues; if none
			// qualifies, the name is random.
			filename = UUID.randomUUID() + ".tmp";  // 默认取一个文件名
		}
		return filename;
	}

	/**
	 * Rejects names that are blank after trimming, that are . or .., or that contain / or \.
	 */
	private static boolean isPlainName(String name) {
		String n = name.trim();
		return !"".equals(n) && !".".equals(n) && !"..".equals(n)
				&& n.indexOf('/') < 0 && n.indexOf('\\') < 0;
	}
	
	
	/**
	 * android使用httpget方法后台提交数据
	 * @param url
	 * @return
	 * @throws IOException
	 */
	public static String httpGetRequest(Context context,String url) throws IOException 
	{
		DefaultHttpClient httpClient= new DefaultHttpClient();
		HttpGet httpGet=new HttpGet(url);
		try
		{
			HttpEntity httpEntity=httpClient.execute(httpGet).getEntity();
			InputStream is=httpEntity.getContent();
			BufferedReader in=new BufferedReader(new InputStreamReader(is));
			StringBuffer sb=new StringBuffer();
			String str;
			// readLine strips line terminators and lines are appended directly, so the body comes
			// back with its line breaks removed.
			while((str=in.readLine())!=null)
			{

				sb.append(str);
			}
			return sb.toString();
		}catch (IOException e) {
			// Any IOException is rethrown without its message or cause; the finally block shuts
			// the connection manager down on every path.
			throw new IOException();				
		}
		finally
		{
			httpClient.getConnectionManager().shutdown();	
		}
	}
	
	/**
	 * 获取字符串
	 * @param jsonObject
	 * @param key
	 * @return
	 */
	private static String getString(JSONObject jsonObject, String key) 
	{
		
		// Returned when the key is missing or can't be read as a string.
		String str = "未知";
		try
		{
			
			str = jsonObject.getString(key);
			
			}catch(JSONException e)
			{
				e.printStackTrace();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		
		return str;
		
	}
	 
}
