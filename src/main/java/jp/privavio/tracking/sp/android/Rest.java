package jp.privavio.tracking.sp.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.privavio.tracking.sp.android.bland.Service;
import jp.privavio.tracking.sp.android.code.EventType;
import jp.privavio.tracking.sp.android.code.Function;
import jp.privavio.tracking.sp.android.code.MetaData;
import jp.privavio.tracking.sp.android.entity.PrivaVioOrderDetail;
import jp.privavio.tracking.sp.android.utils.Encoder;
import jp.privavio.tracking.sp.android.utils.Logger;
import jp.privavio.tracking.sp.android.utils.MetaDataProxy;
import jp.privavio.tracking.sp.android.utils.PrivaVioDevice;

/**
 * トラッキングサーバとのREST通信です。
 */
public class Rest {

	/** タイムアウト(ミリ秒) */
	private static final int TIMEOUT = 10000;

	private Context context = null;

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 *            コンテキスト
	 */
	public Rest(Context context) {
		this.context = context;
	}

	/**
	 * アプリケーションステータスを取得します。
	 * 
	 * @return ステータスのXML 取得できない場合はnull
	 */
	public String getAppStatus() {
		try {
			return post(Function.status, parameters(null, null));
		} catch (IOException e) {
			Logger.error(Service.name.getText() + " Status", "\u30b9\u30c6\u30fc\u30bf\u30b9\u306e\u53d6\u5f97\u306b\u5931\u6557\u3057\u307e\u3057\u305f", e);
			return null;
		}
	}

	/**
	 * 起動を送信します。
	 */
	public void track() throws IOException {
		post(Function.track, parameters(EventType.start, null));
	}

	/**
	 * イベントを送信します。
	 * 
	 * @param eventCode
	 *            イベントコード
	 * @param memberId
	 *            メンバーID
	 */
	public void event(String eventCode, String memberId) throws IOException {
		post(Function.event, parameters(EventType.custom, memberId) + "&eventCode=" + Encoder.encode(eventCode));
	}

	/**
	 * コース追加を送信します。
	 */
	public void addCourse(String courseCode, String memberId) throws IOException {
		course(EventType.courseAdd, courseCode, memberId);
	}

	/**
	 * コース変更を送信します。
	 */
	public void changeCourse(String courseCode, String memberId) throws IOException {
		course(EventType.courseChange, courseCode, memberId);
	}

	/**
	 * コース削除を送信します。
	 */
	public void removeCourse(String courseCode, String memberId) throws IOException {
		course(EventType.courseRemove, courseCode, memberId);
	}

	private void course(EventType type, String courseCode, String memberId) throws IOException {
		post(Function.course, parameters(type, memberId) + "&courseCode=" + Encoder.encode(courseCode));
	}

	/**
	 * 注文を送信します。
	 * 
	 * @param orderId
	 *            注文番号
	 * @param total
	 *            注文金額
	 * @param memberId
	 *            メンバーID
	 * @param detail
	 *            注文明細
	 */
	public void order(String orderId, int total, String memberId, PrivaVioOrderDetail detail) throws IOException {
		post(Function.order, parameters(EventType.itemOrder, memberId) + "&orderId=" + Encoder.encode(orderId)
				+ "&total=" + total + "&detail=" + Encoder.encode(detail.getParameterValeu()));
	}

	/**
	 * リファラーを送信します。
	 * 
	 * @param reference
	 *            リファラー情報のパラメータ
	 */
	public void send(String reference) {
		try {
			post(Function.referrer, reference);
		} catch (IOException e) {
			Logger.error(Service.name.getText() + " Referrer", "\u30ea\u30d5\u30a1\u30e9\u30fc\u306e\u9001\u4fe1\u304c\u5931\u6557\u3057\u307e\u3057\u305f", e);
		}
	}

	/**
	 * 共通パラメータを作成します。
	 * 
	 * @param type
	 *            イベントタイプ なしの場合null
	 * @param memberId
	 *            メンバーID なしの場合null
	 * @return パラメータ
	 */
	String parameters(EventType type, String memberId) {

		SharedPreferences sp = MetaDataProxy.getPreferences(context);

		// referrerは保存時にエンコード済み
		String parameters = "accessCode=" + Encoder.encode(MetaDataProxy.getString(context, MetaData.AccessCode))
				+ "&deviceId=" + Encoder.encode(PrivaVioDevice.getId(context))
				+ "&googleAdId=" + Encoder.encode(sp.getString(PrivaVioDevice.DeviceId.googleAdId.name(), ""))
				+ "&referrer=" + sp.getString(PrivaVioInstallReceiver.REFERRER, "")
				+ "&packageName=" + Encoder.encode(context.getPackageName());

		if (type != null) {
			parameters += "&eventType=" + type.name();
		}
		if (memberId != null) {
			parameters += "&memberId=" + Encoder.encode(memberId);
		}

		return parameters;
	}

	/**
	 * POSTします。
	 * 
	 * @return レスポンス
	 */
	private String post(Function function, String parameters) throws IOException {

		HttpURLConnection con = (HttpURLConnection) new URL(Service.socketDomain.getUrl() + "/app/"
				+ function.name()).openConnection();
		try {
			con.setConnectTimeout(TIMEOUT);
			con.setReadTimeout(TIMEOUT);
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			OutputStream out = con.getOutputStream();
			out.write(parameters.getBytes("UTF-8"));
			out.close();

			int code = con.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException(function.name() + ": HTTP " + code);
			}

			InputStream in = con.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; (n = in.read(buf)) > 0;) {
				body.write(buf, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} finally {
			con.disconnect();
		}
	}
}
