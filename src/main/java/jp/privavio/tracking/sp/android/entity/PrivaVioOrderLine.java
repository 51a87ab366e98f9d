package jp.privavio.tracking.sp.android.entity;

import java.io.Serializable;

/**
 * 購入明細を表す実体です。
 */
public class PrivaVioOrderLine implements Serializable {
	private static final long serialVersionUID = 1L;

	/** 商品コード */
	private String itemCode;
	/** 商品名 */
	private String itemName;
	/** 単価 */
	private double unitPrice;
	/** 数量 */
	private int quantity;
	/** 小計 */
	private double subtotal;

	/**
	 * コンストラクタ
	 */
	public PrivaVioOrderLine() {
	}

	/**
	 * コンストラクタ
	 * 
	 * @param itemCode 商品コード
	 * @param itemName 商品名
	 * @param unitPrice 単価
	 * @param quantity 数量
	 * @param subtotal 小計
	 */
	public PrivaVioOrderLine(String itemCode, String itemName, double unitPrice, int quantity, double subtotal) {
		this.itemCode = itemCode;
		this.itemName = itemName;
		this.unitPrice = unitPrice;
		this.quantity = quantity;
		this.subtotal = subtotal;
	}

	/**
	 * 商品コードのゲッター
	 * 
	 * @return 商品コード
	 */
	public final String getItemCode() {
		return itemCode;
	}

	/**
	 * 商品コードのセッター
	 * 
	 * @param itemCode 商品コード
	 */
	public final void setItemCode(String itemCode) {
		this.itemCode = itemCode;
	}

	/**
	 * 商品名のゲッター
	 * 
	 * @return 商品名
	 */
	public final String getItemName() {
		return itemName;
	}

	/**
	 * 商品名のセッター
	 * 
	 * @param itemName 商品名
	 */
	public final void setItemName(String itemName) {
		this.itemName = itemName;
	}

	/**
	 * 単価のゲッター
	 * 
	 * @return 単価
	 */
	public final double getUnitPrice() {
		return unitPrice;
	}

	/**
	 * 単価のセッター
	 * 
	 * @param unitPrice 単価
	 */
	public final void setUnitPrice(double unitPrice) {
		this.unitPrice = unitPrice;
	}

	/**
	 * 数量のゲッター
	 * 
	 * @return 数量
	 */
	public final int getQuantity() {
		return quantity;
	}

	/**
	 * 数量のセッター
	 * 
	 * @param quantity 数量
	 */
	public final void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	/**
	 * 小計のゲッター
	 * 
	 * @return 小計
	 */
	public final double getSubtotal() {
		return subtotal;
	}

	/**
	 * 小計のセッター
	 * 
	 * @param subtotal 小計
	 */
	public final void setSubtotal(double subtotal) {
		this.subtotal = subtotal;
	}

	@Override
	public final String toString() {
		return "PrivaVioOrderLine [itemCode=" + itemCode
				+ ", itemName=" + itemName + ", quantity=" + quantity + ", subtotal="
				+ subtotal + ", unitPrice=" + unitPrice + "]";
	}
}
