/*
 * Bridges the AIR order call. It reads a string, an int and a string, parses the fourth argument's
 * text into a PrivaVioOrderDetail, and passes all four to PrivaVioConnector.order. Any failure,
 * including a parse failure, is logged, and null is returned.
 */
package jp.privavio.tracking.sp.android.flash;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.privavio.tracking.sp.android.PrivaVioConnector;
import jp.privavio.tracking.sp.android.bland.Service;
import jp.privavio.tracking.sp.android.entity.PrivaVioOrderDetail;
import jp.privavio.tracking.sp.android.utils.Logger;

/**
 * orderのflash用クラスです。
 */
public class OrderFunction implements FREFunction {

	@Override
	public final FREObject call(FREContext context, FREObject[] argv) {

		Logger.setup(context.getActivity().getApplicationContext());
		
		try {
			// The argument order is fixed as string, int, string, then the detail text; a wrong
			// type or too few arguments throws into the catch.
			PrivaVioConnector.order(context.getActivity().getApplicationContext(),
								   argv[0].getAsString(),
								   argv[1].getAsInt(),
								   argv[2].getAsString(),
								   this.createOrderDetail(argv[3].getAsString()));
		} catch (Exception e) {
			Logger.error(Service.name.getText() + " Order", "orderのデータ送信が失敗しました", e);
		}

		return null;
	}

	/**
	 * Flashの注文詳細から購入明細の実体を作成します。
	 * 
	 * @param orderDetailDefine 注文詳細定義
	 * @return 購入明細実体
	 */
	protected final PrivaVioOrderDetail createOrderDetail(String orderDetailDefine) {
		// The reluctant match takes each shortest {...} group in turn, so
		// "{A,n,1.5,2,3.0}{B,m,2,1,2}" gives two lines.
		Pattern p = Pattern.compile("\\{(.+?)\\}");
		Matcher m = p.matcher(orderDetailDefine);

		PrivaVioOrderDetail orderDetail = new PrivaVioOrderDetail();
		while (m.find()) {
			// The fields are code, name, unit price, quantity and subtotal in that order. The
			// subtotal is used as given, not recomputed, and a comma inside a name shifts the
			// fields so that number parsing fails.
			String[] orderLine = m.group(1).split(",");
			orderDetail.add(orderLine[0], orderLine[1],
							Double.valueOf(orderLine[2]).doubleValue(),
							Integer.valueOf(orderLine[3]).intValue(),
							Double.valueOf(orderLine[4]).doubleValue());
		}

		// Text with no {...} groups yields an empty detail rather than an error.
		return orderDetail;
	}
}
