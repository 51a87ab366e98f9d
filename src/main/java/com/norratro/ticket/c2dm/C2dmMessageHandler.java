/*
 * Reports push registration to the server and hands incoming push messages to a shared handler.
 * onMessage passes each intent to MessageVersion2Handler together with mainHandler, a field
 * inherited from C2dmServiceBase. postServer POSTs the status, the registration ID when one
 * exists, and the app ID to RegistUrl.registUrl. It then reads the response body chunk by chunk,
 * decodes it as UTF-8 JSON, and returns true only when the "stat" field equals "ok". Every other
 * outcome, including any exception, gives false.
 */
package com.norratro.ticket.c2dm;

import android.content.Context;
import android.content.Intent;

import com.norratro.c2dm.C2dmRegistration;
import com.norratro.c2dm.C2dmServiceBase;
import com.norratro.c2dm.handler.MessageVersion2Handler;
import com.norratro.service.PackageResource;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.HttpConnector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

/**
 * C2DMを処理するクラス
 */
public class C2dmMessageHandler extends C2dmServiceBase {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onMessage(Context context, Intent intent)
	{
		RuntimeLog.d("********** C2DMServiceTicket onMessage");

		new MessageVersion2Handler(context, mainHandler).dispatch(intent);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean postServer(Context context, String status)
	{
		String strRegistUrl = RegistUrl.registUrl;
		try {
			String strRegistrationID = C2dmRegistration.getRegistrationId(context);

			// ステータスが"1"で登録IDが取得できない場合はエラーとする
			if (status.equals("1")
					&& (null == strRegistrationID
					|| 0 >= strRegistrationID.length()))
			{
				RuntimeLog.d("postServer error registrationId write failed");
				return false;
			}

			RuntimeLog.d("postServer url:" + strRegistUrl);

			// 送信パラメータの作成
			HttpConnector connector = new HttpConnector(0);
			connector.setTag(-1);
			connector.setDebugMode(false);
			connector.setContext(context);

			// 接続準備
			connector.open(strRegistUrl, 0, 2, 0);
			connector.setPostKey("status");
			connector.setPostValue(status);
			if (null != strRegistrationID && 0 != strRegistrationID.length())
			{
				connector.setPostKey("registrationId");
				connector.setPostValue(strRegistrationID);
			}
			connector.setPostKey("appId");
			connector.setPostValue(context.getString(
					PackageResource.getInstance().getIdentifier("string", "ggee_AppId")
					));

			// リクエスト
			connector.connect();

			// Integer division groups the codes by their hundreds digit: 200 and 204 give 2 and go
			// on to parse the body, while 302 gives 3 and 500 gives 5, so they are only logged.
			if (connector.getResponseCode() / 100 != 2)
			{
				RuntimeLog.d("responce code:" + connector.getResponseCode());

			}
			else
			{
				try
				{
					// 通信結果文字列取得
					ByteArrayOutputStream o = new ByteArrayOutputStream();
					// The loop keeps appending the current chunk while getBytesRead reports a
					// positive count, and readNextBody moves to the next chunk.
					while (connector.getBytesRead() > 0)
					{
						try {
							o.write(connector.getBody());
						} catch (IOException e) {
							return false;
						}
						connector.readNextBody();
					}
					String s;
					try {
						// Decoding happens once after all chunks are joined, so a multi-byte
						// character split across two chunks still decodes correctly.
						s = new String(o.toByteArray(), "UTF-8");
					} catch (UnsupportedEncodingException e) {
						return false;
					}
					RuntimeLog.d("response:" + s);
					JSONObject json = new JSONObject(s);
					// ステータスの取得
					String stat = json.getString("stat");
					// ステータスが"ok"のときのみ成功
					if (stat.equals("ok")) {
						return true;
					}
				}
				catch (Exception e) 
				{
					RuntimeLog.e("postServer e:" + e.toString());
				}
			}
		} catch (Exception e) {
			// 例外は無視する
		}

		// This line is reached for a non-2xx response, a "stat" other than "ok", or any exception.
		return false;
	}
}
