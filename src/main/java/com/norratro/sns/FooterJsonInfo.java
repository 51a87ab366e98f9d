/*
 * Stores an ETag and Expires pair as a small JSON object in a private app file, and checks whether
 * that expiry has passed. saveInfo2 builds the JSON by joining strings and writes it to the file.
 * loadInfo reads the file back into the etag and expires fields. isExpired2 compares only those
 * fields with the current time, so loadInfo must succeed first.
 */
package com.norratro.sns;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class FooterJsonInfo {

	/**
	 * Both fields start empty, so isExpired2 returns false until a load succeeds.
	 */
	private String etag = "";
	private String expires = "";
	
	private Context context;
	
	public FooterJsonInfo(Context context) {
		this.context = context;
	}
	
	public String getEtag() {
		return etag;
	}

	public boolean loadInfo() {
		boolean ret = false;

		/* 読み込み */
		BufferedReader reader = null;
		String valistr = "";
		try {
			FileInputStream input = context.openFileInput("footer_json_info.json");
			InputStreamReader is = new InputStreamReader(input,"UTF-8");
			reader = new BufferedReader(is);
			String line;
			while ((line = reader.readLine()) != null) {
				valistr+=line;
			}
		} catch (FileNotFoundException e) {
			RuntimeLog.d("getInfo() FileNotFoundException");
			return ret;
		} catch (UnsupportedEncodingException e) {
			RuntimeLog.d("getInfo() UnsupportedEncodingException");
			return ret;
		} catch (IOException e) {
			RuntimeLog.d("getInfo() IOException");
			return ret;
		} finally {
			if( reader != null ) {
				try{
					reader.close();
				} catch(IOException e) {
					RuntimeLog.d("getInfo() IOException");
				}
			}
		}

		/* 表示 */
		RuntimeLog.d("getInfo() json:"+valistr);

		/* 値の取り出し */
		try{
			JSONObject json = new JSONObject(valistr);
			// A missing key makes getString throw, so the method returns false, yet etag may
			// already hold the newly read value.
			etag = json.getString("ETag");
			expires = json.getString("Expires");
			if( etag != null && etag.length()!=0 && expires!=null && expires.length()!=0 ) {
				ret = true;
			}
		} catch(JSONException e) {
			RuntimeLog.e("getInfo() JSONException");
		}
		return ret;
	}

	public boolean saveInfo2(String etag, String expires) {
		
		boolean result = false;
		
		/* 値の設定 */
		if( !(etag.startsWith("\"") && etag.endsWith("\"")) ) {
			// JSONObject.quote escapes the value and wraps it in quotes, keeping the joined text
			// valid JSON.
			etag = JSONObject.quote(etag);
		}
		// Plain quotes are added, without escaping, only when the value neither starts nor ends
		// with one.
		if( !expires.startsWith("\"") && !expires.endsWith("\"") ) {
			expires = "\""+expires+"\"";
		}

		/* 保存 */
		String valistr = "{";
		valistr+="\"ETag\":"+etag+",";
		valistr+="\"Expires\":"+expires+"";
		valistr+="}";

		/* 表示 */
		RuntimeLog.d("saveInfo() json:"+valistr);

		/* 保存 */
		OutputStreamWriter os = null;
		try {
			// MODE_PRIVATE replaces any earlier file content with this object.
			FileOutputStream output = context.openFileOutput("footer_json_info.json", Context.MODE_PRIVATE);
			os = new OutputStreamWriter(output,"UTF-8");
			os.write(valistr);
			// The result is set before close, and a failing close still returns false below.
			result = true;
		} catch (FileNotFoundException e) {
			RuntimeLog.d("saveInfo() FileNotFoundException");
		} catch (IOException e) {
			result = false;
			RuntimeLog.d("saveInfo() IOException:");
		} finally {
			if( os != null ) {
				try {
					os.close();
				} catch (IOException e) {
					RuntimeLog.d("saveInfo() IOException:");
					return false;
				}
			}
		}

		return result;
	}

	public boolean isExpired2() {
		boolean ret = false;
		
		/*
		 * expiresがなければfalseとする。
		 */
		if( expires == null || expires.length()==0 ) {
			return ret;
		}

		/*
		 * 期限切れチェック
		 */
		try {
			Date nowDate = new Date();
			// The deprecated Date(String) constructor parses the text; an unparsable value throws,
			// is caught below, and leaves the result false.
			Date expiresDate = new Date(expires);
			RuntimeLog.d("isExpired() now:"+nowDate+" expires:"+expiresDate);
			// An expiry equal to the current instant counts as not yet expired.
			if( nowDate.after(expiresDate) ) {
				ret = true;
				RuntimeLog.d("isExpired() true");
			}			
		} catch(Exception e) {
			RuntimeLog.d("isExpired() Exception:");
		}
		
		return ret;
	}
}
