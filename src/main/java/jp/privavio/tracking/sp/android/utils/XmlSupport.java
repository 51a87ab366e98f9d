package jp.privavio.tracking.sp.android.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/**
 * XMLの読み取りです。
 */
public final class XmlSupport {

	private XmlSupport() {

	}

	/**
	 * 指定したタグの値を取得します。
	 * 
	 * @param xml
	 *            XML文字列
	 * @param tagName
	 *            タグ名
	 * @return 最初のタグの値 取得できない場合はnull
	 */
	public static String parse(String xml, String tagName) {

		if (xml == null) {
			return null;
		}

		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				if (type == XmlPullParser.START_TAG && tagName.equals(parser.getName())) {
					return parser.nextText();
				}
			}
		} catch (Exception e) {
			Logger.error("XmlSupport", tagName, e);
		}

		return null;
	}
}
