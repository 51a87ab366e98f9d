/*
 * Holds the service's fixed strings, such as a display name, two domains, a metadata key prefix
 * and a preferences name, and exposes each one as raw text or as a connection URL.
 */
package jp.privavio.tracking.sp.android.bland;

/**
 * サービス関係の列挙体です。
 */
public enum Service {
	name("Acme Tracking"),
	browserDomain("sp.log.tracking.example"),
	socketDomain("sp.log2.tracking.example"),
	metaData("GMO_MARS"),
	preference("PRIVAVIOSharedPreference");

	private String text = null;

	private Service(String txt) {
		this.text = txt;
	}

	public final String getText() {
		return this.text;
	}

	/** 接続先URL (設定 ggee.server があればそちら) */
	public final String getUrl() {
		String server = System.getProperty("ggee.server");
		return server == null || server.length() == 0 ? "https://" + this.text : server;
	}
}
