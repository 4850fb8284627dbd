/*
 * Fetches a URL over HTTP and returns the body as a string, a JSON object, an XML document, a
 * stream or a saved file. Every fetch goes through connection, which builds a fresh client and
 * sends a multipart POST or a plain GET. Headers and attachments added beforehand sit in instance
 * maps and go with every later request, because nothing clears them. The string, JSON and XML
 * fetches shut down the client's connections when done; the stream fetches keep them open on
 * success.
 */
package nortetia.java.net;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * 下载文件
 * 读取输入流
 */
public class HttpClient {
	/**
	 * Replaced by connection on every request, so each shutdown acts on the client that sent the
	 * latest request.
	 */
	private DefaultHttpClient hc=new DefaultHttpClient();
	/**
	 * Maps a form field name to a file path; while it is non-empty, every request becomes a POST
	 * carrying these files.
	 */
	private Map<String, String> attachment=new HashMap<String, String>();
	private Map<String, String> header=new HashMap<String, String>();
	/**
	 * 添加表单文件数据，根据filed名称
	 * @param field
	 * @param file
	 */
	public void addAttachment(String field,String file){
		attachment.put(field, file);
	}
	public void addHeader(String key,String value){
		header.put(key, value);
	}
	/**
	 * 取得页面源码字符串
	 * @param url
	 * @param charset 编码
	 * @param params POST参数
	 * @return
	 */
	public String getHtml(String url,String charset,Map<String, Object> params){
		// Stays null when any exception is caught, so the caller gets null rather than an error.
		String source=null;
		try {
			HttpResponse response=connection(url, params, charset);
			HttpEntity resEntity = response.getEntity();
			// The given charset applies only when the response does not declare its own.
			source = EntityUtils.toString(resEntity,charset);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			// Runs on success and failure alike; a later call still works because connection
			// creates a new client.
			hc.getConnectionManager().shutdown();
		}
		return source;
	}
	/**
	 * 取得json数据
	 * @param url
	 * @param params POST参数
	 * @return
	 */
	public JSONObject getJSON(String url,Map<String, Object> params){
		JSONObject json=null;
		// Delegates the request and shutdown to getHtml with UTF-8; null means either the fetch or
		// the JSON parse failed.
		String source=getHtml(url, "utf-8", params);
		if(source!=null){
			try {
				json=new JSONObject(source);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return json;
	}
	/**
	 * 取得xml文档
	 * @param url
	 * @param params POST参数
	 * @return
	 */
	public Document getXML(String url,Map<String, Object> params){
		Document doc=null;
		try {
			HttpResponse response=connection(url, params, "utf-8");
			HttpEntity resEntity = response.getEntity();
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();  
            // Entity references are not expanded and external entities are turned off, so the
            // parsed tree holds only what the response itself contains.
            docBuilderFactory.setExpandEntityReferences(false);
            try {
            	docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            	docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
            	// 解析器不支持这些特性
            }
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();  
            // Parses straight from the response stream without buffering it into a string first.
            doc = docBuilder.parse(resEntity.getContent());
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			hc.getConnectionManager().shutdown();
		}
		return doc;
	}
	/**
	 * 下载文件
	 * @param url
	 * @param params
	 * @param file 传入保存文件的路径和名称
	 * @param charset
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public void downFile(String url,Map<String, Object> params,String file,String charset) throws FileNotFoundException, IOException{
		// Null when the request failed; that failure is reported as an IOException.
		InputStream is = getInputStream(url, params, charset);
		if (is == null)
			throw new IOException("download failed: " + url);
		// Creates the file or truncates an existing one at that path.
		FileOutputStream os = new FileOutputStream(new File(file));
		byte[] buffer = new byte[1024];
		// read may return fewer than 1024 bytes, so only len bytes are written each time; -1 marks
		// the end of the body.
		for (int len; (len = is.read(buffer, 0, buffer.length)) != -1;) {
			os.write(buffer, 0, len);
		}
		os.close();
		is.close();
		// Shut down only after the stream is fully read, since the stream depends on the open
		// connection.
		hc.getConnectionManager().shutdown();
	}
	/**
	 * 取得InputStreamReader
	 * @param url
	 * @param charset 编码
	 * @param params POST参数
	 * @return
	 */
	public InputStreamReader getInputStreamReader(String url,String charset,Map<String, Object> params){
		InputStreamReader isr=null;
		try {
			HttpResponse response=connection(url, params, charset);
			HttpEntity resEntity = response.getEntity();
			// Decodes with the given charset regardless of any charset the response declares.
			isr = new InputStreamReader(resEntity.getContent(),charset);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			// 成功时连接须保持打开，供调用方读取
			if (isr == null) {
				hc.getConnectionManager().shutdown();
			}
		}
		return isr;
	}
	/**
	 * 取得InputStream
	 * @param url
	 * @param charset 编码
	 * @param params POST参数
	 * @return
	 */
	public InputStream getInputStream(String url,Map<String, Object> params,String charset){
		InputStream is=null;
        try {
        	HttpResponse response=connection(url, params, charset);
        	HttpEntity resEntity = response.getEntity();
            is = resEntity.getContent();
        } catch (ClientProtocolException e) {
        	e.printStackTrace();
        } catch (IOException e) {
        	e.printStackTrace();
        } finally {
        	// 成功时连接须保持打开，供调用方读取
        	if (is == null) {
        		hc.getConnectionManager().shutdown();
        	}
        }
        return is;
	}
	/**
	 * For example, params {"q": "x"} with no attachments gives a POST with one text part q; null
	 * or empty params and no attachments give a GET with no body.
	 */
	private HttpResponse connection(String url,Map<String, Object> params,String charset) throws ClientProtocolException, IOException{
		HttpResponse response;
		MultipartEntity mpEntity = new MultipartEntity();
		hc=new DefaultHttpClient();
		// POST is chosen whenever there are params or attachments, otherwise GET. Headers go with
		// either.
		if((params!=null && params.size()>0) || (attachment!=null && attachment.size()>0)){
			HttpPost httppost = new HttpPost(url);
			if(params!=null)
			for(Entry<String, Object> entry:params.entrySet()){
				StringBody par;
				try {
					// Each value is sent as its toString text, encoded with charset.
					par = new StringBody(entry.getValue().toString(),Charset.forName(charset));
					mpEntity.addPart(entry.getKey(), par);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			if(header.size()>0)
			for(Entry<String, String> entry:header.entrySet()){
				httppost.addHeader(entry.getKey(), entry.getValue());
			}
			if(attachment.size()>0)
			for(Entry<String, String> entry:attachment.entrySet()){
				// The path is wrapped as a file part here; the file contents are read when execute
				// writes the request.
				FileBody file=new FileBody(new File(entry.getValue()));
				mpEntity.addPart(entry.getKey(), file);
			}
			httppost.setEntity(mpEntity);
			response=hc.execute(httppost);
		}else{
			HttpGet hg=new HttpGet(url);
			// A GET carries the same stored headers but never the params, which are dropped when
			// empty.
			for(Entry<String, String> entry:header.entrySet()){
				hg.addHeader(entry.getKey(), entry.getValue());
			}
			response=hc.execute(hg);
		}
		return response;
	}
	
}
