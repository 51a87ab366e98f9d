package jp.privavio.tracking.sp.android.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 購入明細を表す実体です。
 */
public class PrivaVioOrderDetail implements Serializable {
	private static final long serialVersionUID = 1L;

	/** 購入明細リスト */
	private List<PrivaVioOrderLine> detailList = null;

	/**
	 * コンストラクタ
	 */
	public PrivaVioOrderDetail() {
		// The list is created here and never replaced, so getAll always returns this same list.
		this.detailList = new ArrayList<PrivaVioOrderLine>();
	}

	/**
	 * 購入明細を追加します。
	 * 
	 * @param itemCode 商品コード
	 * @param itemName 商品名
	 * @param unitPrice 単価
	 * @param quantity 数量
	 * @param subtotal 小計
	 */
	public final void add(String itemCode, String itemName, double unitPrice, int quantity, double subtotal) {
		// The subtotal is stored as given and is not checked against unitPrice times quantity.
		PrivaVioOrderLine orderLine = new PrivaVioOrderLine(itemCode, itemName, unitPrice, quantity, subtotal);
		this.detailList.add(orderLine);
	}

	/**
	 * 購入明細を追加します。
	 * 
	 * @param itemCode 商品コード
	 * @param itemName 商品名
	 * @param unitPrice 単価
	 * @param quantity 数量
	 */
	public final void add(String itemCode, String itemName, double unitPrice, int quantity) {
		// Subtotal is derived from price and quantity, e.g. 120.5 and 3 give 361.5.
		double subTotal = unitPrice * Double.valueOf(quantity).doubleValue();
		this.add(itemCode, itemName, unitPrice, quantity, subTotal);
	}

	/**
	 * 購入明細を追加します。
	 * 
	 * @param orderLine 購入明細
	 */
	public final void add(PrivaVioOrderLine orderLine) {
		// Stores the line itself, so later setter calls on it change this detail.
		this.detailList.add(orderLine);
	}

	/**
	 * 購入明細のパラメータ値を取得します。
	 * 
	 * @return {@link String}<br>
	 * 各明細を{商品コード,商品名,単価,数量,小計}の形で連結したもの
	 */
	public final String getParameterValeu() {
		// Output shape per line is {code,name,unitPrice,quantity,subtotal}, lines joined with no
		// separator. add("A1","Pen",120.0,3) gives "{A1,Pen,120.0,3,360.0}". An empty list gives
		// "". Fields are written unescaped, so OrderFunction.createOrderDetail reads them back
		// only if codes and names hold no comma or brace.
		StringBuilder parameterValue = new StringBuilder();
		PrivaVioOrderLine orderLine;

		Iterator<PrivaVioOrderLine> it = detailList.iterator();
		while (it.hasNext()) {
			orderLine = it.next();
			parameterValue.append("{"
				+ orderLine.getItemCode() + ","
				+ orderLine.getItemName() + ","
				+ String.valueOf(orderLine.getUnitPrice()) + ","
				+ String.valueOf(orderLine.getQuantity()) + ","
				+ String.valueOf(orderLine.getSubtotal())
			+ "}");
		}

		return parameterValue.toString();
	}

	/**
	 * 全ての購入明細を取得します。
	 * 
	 * @return {@link List}<PrivaVioOrderLine>
	 */
	public final List<PrivaVioOrderLine> getAll() {
		// Returns the live list: changes made through it change this detail.
		return this.detailList;
	}

	/**
	 * 指定したインデックスの購入明細を取得します。
	 * 
	 * @param index インデックス
	 * @return {@link PrivaVioOrderLine}
	 */
	public final PrivaVioOrderLine get(int index) {
		// Throws IndexOutOfBoundsException unless 0 <= index < size().
		return this.detailList.get(index);
	}

	/**
	 * 購入明細数を取得します。
	 * 
	 * @return 購入明細数
	 */
	public final int size() {
		return this.detailList.size();
	}

	/**
	 * 購入金額総計を取得します。
	 * 
	 * @return 購入金額総計
	 */
	public final double getTotalPrice() {
		// Sums the stored subtotals, not unitPrice times quantity. An empty detail gives 0.0, and
		// double addition can round, e.g. 0.1 plus 0.2 gives 0.30000000000000004.
		double totalPrice = 0;

		Iterator<PrivaVioOrderLine> it = detailList.iterator();
		while (it.hasNext()) {
			PrivaVioOrderLine orderLine = it.next();
			totalPrice += orderLine.getSubtotal();
		}

		return totalPrice;
	}

	@Override
	public final String toString() {
		return "PrivaVioOrderDetail [orderLineList=" + this.detailList + "]";
	}
}
