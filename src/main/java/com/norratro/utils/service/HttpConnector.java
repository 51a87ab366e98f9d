package com.norratro.utils.service;

import android.app.ActivityManager;
import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.norratro.utils.android.PreferenceStore;
import com.norratro.utils.android.RuntimeLog;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class HttpConnector {
	private static final int RETRY_COUNT = 5;
	private int async;
	private boolean useCookies;
	private int tag;
	private boolean keepAlive;
	private boolean connected;
	private HttpURLConnection httpConnection;
	private DataOutputStream postStream;
	private InputStream inputStream;
	private String headerData;
	private String postKey;
	private String postData;
	private String url;
	private byte[] buffer;
	private boolean debug = false;
	private int contextId;
	private int method;
	private int bytesRead;
	private Context context;
	private static final int DEFAULT_TIMEOUT = 10000; //ms
	private static final int READ_TIMEOUT = 35000; //ms
	private int connectTimeout = DEFAULT_TIMEOUT;
	private int readTimeout = READ_TIMEOUT;
	private ResponseListener listener;
	private int responseCode;
	
	public void setDebugMode(boolean debug) {
	}

	public HttpConnector(int async) {
		resetState();
		this.async	= async;
	}

	private void resetState() {
		async			= 0;
		tag				= 0;
		keepAlive		= false;
		connected		= false;
		httpConnection	= null;
		postStream		= null;
		headerData		= "";
		postData 		= "";
		buffer			= new byte[4096];
		context			= null;
		connectTimeout  = DEFAULT_TIMEOUT;
		readTimeout		= READ_TIMEOUT;
		useCookies      = true;
		listener		= null;
	}

	public int open(String url, int flag, int method, int contextId) {
		int error=0;
		
		try {
			if(debug) RuntimeLog.V("ConnectUrl:"+url+" method:"+method);
			
			this.contextId	= contextId;

			if (url.startsWith("http") == false) {
				error = -17;
				return error;
			}
			this.method = method;
			if(this.url == null) {
				useCookies = checkMainProcess();

				String url2 = url;
				String separator = "&";
				if(url2.lastIndexOf('?') == -1) {
					separator = "?";
				}
				url2 += separator;

				url2 += ServiceQuery.getHashImei();
				url2 += "&";
				url2 += ServiceQuery.getHashImsi();
				if(debug) RuntimeLog.V("Added URL Query:"+url2);

				int q = url2.lastIndexOf('?');
				if(q == -1) {
					this.url = url2;
				} else {
					this.url = url2.substring(0, q);
					String qs = url2.substring(q);
					String[] querys = qs.split("&");
					for(int i=0; i<querys.length; i++) {
						String[] v = querys[i].split("=");
						if(2 == v.length) {
							this.url += v[0];
							this.url += "=";
							this.url += URLEncoder.encode(v[1], "UTF-8");
							if(i != querys.length-1) {
								this.url += "&";
							}
						}
					}
				}

				if(method == 2) {
					postData += ServiceQuery.getQuery();
				} else {
					this.url += "&";
					this.url += ServiceQuery.getQuery();
				}
			}
			
			if(debug) RuntimeLog.V("mUrl:"+this.url);
			URL u = new URL(this.url);
			httpConnection = (HttpURLConnection) u.openConnection();
			if (null == httpConnection) {
				error = -25;
				return error;
			}

			if (!ServiceQuery.isOriginalMarket()) {
				applyDefaultTlsSettings();
			}

			switch (method) {
			case 0:	// GET
				httpConnection.setRequestMethod("GET");
				break;

			case 1:	// HEAD
				httpConnection.setRequestMethod("HEAD");
				break;

			case 2:	// POST
				httpConnection.setRequestMethod("POST");
				httpConnection.setDoOutput(true);
				break;

			default:
			}

			httpConnection.setUseCaches(false);
			String userAgent = ServiceQuery.getUserAgent();
			httpConnection.setRequestProperty("USER-AGENT", userAgent);
			httpConnection.setConnectTimeout(connectTimeout);

			httpConnection.setReadTimeout(readTimeout);

			if(!useCookies) {
				if(httpConnection instanceof HttpsURLConnection) {
					String lsik = PreferenceStore.getString(getContext(), 
							"local_lsik", "nvme0oda4tyu3gjs");
					if(lsik.length() > 0) {
						httpConnection.setRequestProperty("Cookie", lsik);
					}
				}
			} else {
				try {
					CookieManager cm = CookieManager.getInstance();
					if(cm.getCookie(this.url) != null) {
						cm.setAcceptCookie(true);
						httpConnection.setRequestProperty("Cookie", cm.getCookie(this.url));
					}
				} catch(IllegalStateException e) {
					RuntimeLog.E("********** init cookie sync error["+e.toString()+"]");
				}
			}
		} catch (IOException e) {
			RuntimeLog.E("********** init error["+e.toString()+"]");
			if(httpConnection != null)RuntimeLog.E("********** mHttp:"+httpConnection.toString());
			if(this.url != null)RuntimeLog.E("********** mUrl:"+this.url);
			error = -18;
		} catch (Exception e) {
			RuntimeLog.E("********** init error["+e.toString()+"]");
			if(httpConnection != null)RuntimeLog.E("********** mHttp:"+httpConnection.toString());
			if(this.url != null)RuntimeLog.E("********** mUrl:"+this.url);
			error = -18;
		}

		return error;
	}
	
	public void setTimeouts(int connectTimeout, int readTimeout) {
		if(connectTimeout != 0) this.connectTimeout = connectTimeout;
		if(readTimeout !=0) this.readTimeout = readTimeout;
	}

	public int addHeader(String header) {
		int error=0;

		try {
			if(debug) RuntimeLog.V("addHeader header:" + header);

			if (null == httpConnection) {
				error = -17;
				return error;
			}

			String[] prop = header.split(":");
			if(prop.length == 2) {
				httpConnection.setRequestProperty(prop[0], prop[1]);
			} else {
				error = -17;
			}
		} catch (Exception e) {
			RuntimeLog.E("********** addHeader error["+e.toString()+"]");
			error = -18;
		}

		return error;
	}

	public void connect() {
		try {
			responseCode = 0;
			sendRequest(RETRY_COUNT);

			connected = true;
			makeHeader();
			
			responseCode = 0;
			responseCode = getResponseCode();

			int error = readNextBody();
			if(error == -1 && (async != 0) && (listener != null)) {
				listener.onData(-18, 0, tag, contextId, async);
			}
		} catch (Exception e) {
			if(!(e instanceof NullPointerException)) {
				RuntimeLog.E("********** connect Exception error["+e.toString()+"]");
			}
			if (listener != null) {
				listener.onData(responseCode>0?responseCode:-18, 0, tag, contextId, async);
			}
		}
	}

	private boolean sendRequest(int cntRetry) {
		boolean ret = false;

		try {
			if (debug) RuntimeLog.V("HTTP Request");
			while (cntRetry > 0) {
				try {
					if(postData.length() != 0) {
						if(debug) RuntimeLog.V("POST mPostRequest:" + postData);
						postStream = new DataOutputStream(httpConnection.getOutputStream());
						postStream.writeBytes(postData);
						postStream.flush();
						postStream.close();
					} else {
						if(debug) RuntimeLog.D("GET");
						httpConnection.connect();
					}
					if(httpConnection.getResponseCode() != -1) {
						RuntimeLog.D("url:"+url+
								" query:"+postData +
								" response:"+httpConnection.getResponseCode());
						break;
					}
				} catch(Exception e) {
					RuntimeLog.D("***************** Connect exception**************** e:"+e);
				}
				// error retry
				if((async == 0)&&(tag==0)) {
					break;
				}
				if(debug) RuntimeLog.V("***************** Connect error**************** cntRetry:"+cntRetry);
				httpConnection.disconnect();
				httpConnection = null;
				cntRetry--;
				Thread.sleep(300);
				open(url, 0, method, contextId);
			}
			responseCode = httpConnection.getResponseCode();
			inputStream = httpConnection.getInputStream();
			if(debug) RuntimeLog.V("connect end");
			ret = true;
		} catch (IOException e) {
			RuntimeLog.E("********** connect IOException error["+e.toString()+"]");
		} catch (Exception e) {
			RuntimeLog.E("********** connect Exception error["+e.toString()+"]");
		}
		
		return ret;
	}

	public int readNextBody() {
		int error = 0;

		try {
			bytesRead = inputStream.read(buffer);
			if(async != 0) {
				if (bytesRead <= 0) {
					bytesRead = 0;
					if(debug) RuntimeLog.V("getNextBody read size:"+bytesRead+" read end");
					if(listener != null) listener.onData(responseCode, 0, tag, contextId, async);
				} else {
					if(listener != null) listener.onData(responseCode, bytesRead, tag, contextId, async);
				}
			}
		} catch(Exception e) {
			if(!(e instanceof NullPointerException)) {
				RuntimeLog.E("********** getNextBody Exception error["+e.toString()+"]");
			}
			error = -1;
			bytesRead = 0;
		}
		return error;
	}
	
	private int makeHeader() {
		int error = 0;
		try {
			int i;
			
			if(debug) RuntimeLog.V("makeHeader start");
			if (null == httpConnection) {
				RuntimeLog.V("********** makeHeader error mHttp = null");
				return -1;
			}

			if (!headerData.equals("")) {
				RuntimeLog.V("********** makeHeader not equals");
				return 0;
			}
			i = 0;
			while (true) {
				String hdrKey = httpConnection.getHeaderFieldKey(i);
				String hdrVal = httpConnection.getHeaderField(i);
				if ((hdrKey == null) && (hdrVal == null)) {
					break;
				}
				if (hdrKey != null) {
					headerData += hdrKey;
					headerData += ": ";
					headerData += hdrVal;
					headerData += "\r\n";
					if(debug) RuntimeLog.V("hdrKey:"+hdrKey+" hdrVal:"+hdrVal);

					if(useCookies) {
						if(hdrKey.equalsIgnoreCase("set-cookie")) {
							CookieManager cm = CookieManager.getInstance();
							cm.setCookie(url, hdrVal);
							com.norratro.utils.service.ResourceLoader.saveCookie(getContext(), hdrVal);
						}
						CookieSyncManager.getInstance().sync();
					}
				}
				i++;
			}
		} catch(IllegalStateException e) {
			RuntimeLog.E("********** makeHeader IllegalStateException error["+e.toString()+"]");
			return 0;
		} catch (Exception e) {
			RuntimeLog.E("********** makeHeader IOException error["+e.toString()+"]");
			return -1;
		}
		if(debug) RuntimeLog.V("mHeaderData:"+headerData);
		return error;
	}

	public int getResponseCode() {
		int responseCode = -1;
		if(debug) RuntimeLog.V("getResponseCode start");
		if (connected) {
			try {
				if (null != httpConnection) {
					if(debug) RuntimeLog.D("mHttp.getResponseCode:"+httpConnection.getResponseCode());
					responseCode = httpConnection.getResponseCode();
				}
			} catch (Exception e) {
				RuntimeLog.E("********** getResponseCode Exception error["+e.toString()+"]");
			}
		}

		return responseCode;
	}

	public String getHeader(String hdrName) {
		
		if (!connected) {
			return "KD_ENOTCONN";
		}

		String result = "";
		if (hdrName.equals("")) {
			result = headerData;
		} else {
			String hdrKey = "";
			String hdrVal = "";
			int i = 0;
			while (true) {
				hdrKey = httpConnection.getHeaderFieldKey(i);
				hdrVal = httpConnection.getHeaderField(i);
				if ((hdrKey == null) && (hdrVal == null)) {
					break;
				}
				if (hdrKey != null) {
					if (hdrKey.equalsIgnoreCase(hdrName)) {
						result += hdrVal;
					}
				}
				i++;
			}
		}
		return result;
	}

	public byte[] getBody() {
		byte[] body = new byte[Math.max(bytesRead, 0)];

		for (int loop = 0; loop < bytesRead; loop++) {
			body[loop] = buffer[loop];
		}

		return body;
	}

	public int getBytesRead() {
		return bytesRead;
	}

	public int setPostKey(String key) {
		int error = 0;
		if(debug) RuntimeLog.V("SetPostKey data:" + key);
		if (method != 2) {
			error = -17;
		} else {
			postKey = key;
		}
		return error;
	}

	public int setPostValue(String value) {
		int error = 0;
		if(debug) RuntimeLog.V("SetPostValue data:" + value);
		if (method != 2) {
			error = -17;
		} else {
			if (value.length() == 0) {
				RuntimeLog.V("********** SetPostValue data 0 return");
			} else {
				setPostData(postKey, value);
			}
		}

		return error;
	}

	private int setPostData(String key, String value) {
		int error = 0;
		String postData = null;
		if(debug) RuntimeLog.V("SetPostData");

		if(this.postData.length() != 0) {
			postData = "&" + key;
		} else {
			postData = key;
		}
		postData += "=";
		this.postData += postData;

		try {
			postData = URLEncoder.encode(value, "UTF-8");
			this.postData += postData;
		} catch(Exception e) {
			RuntimeLog.E("********** SetPostData["+e.toString()+"]");
			error = -18;
		}
		return error;
	}

	private boolean checkMainProcess() {
		boolean bret = true;
		try {
			Context con = getContext();
			if(async != 0) {
				return bret;
			}
			bret = false;
			int pid = android.os.Process.myPid();

			ActivityManager am = (ActivityManager) con.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
			for(int i=0; i<list.size(); i++) {
				if(list.get(i).pid == pid) {
					if(list.get(i).processName.indexOf(':') == -1) {
						bret = true;
						break;
					}
				}
			}
		} catch(Exception e) {
			RuntimeLog.E("checkMainProcess error:"+e.toString());
		}

		RuntimeLog.D("checkMainProcess ret:"+bret);
		return bret;
	}

	private class AuthMgr implements X509TrustManager {
		public X509Certificate[] getAcceptedIssuers(){return null;}
		public void checkClientTrusted(X509Certificate[] certs, String authType){}
		public void checkServerTrusted(X509Certificate[] certs, String authType){}
	}

	private class AuthHostnameVerifier implements HostnameVerifier {
		@Override
		public boolean verify(String arg0, SSLSession arg1) {return true;	}
	}

	private void applyDefaultTlsSettings() {
		if(httpConnection instanceof HttpsURLConnection) {
			HttpsURLConnection httpsConnection = (HttpsURLConnection)httpConnection;
			try {
				SSLSocketFactory socketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
				httpsConnection.setSSLSocketFactory(socketFactory);
				HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
				httpsConnection.setHostnameVerifier(hostnameVerifier);
			} catch(Exception e) {
			}
		}
	}

	public int setTag(int tag) {
		this.tag = tag;
		return 0;
	}
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	private Context getContext() {
		return context;
	}
}
