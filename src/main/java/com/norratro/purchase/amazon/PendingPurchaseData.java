package com.norratro.purchase.amazon;

import java.io.Serializable;

/**
 * 決済済みでサーバへの完了通知が済んでいないAmazon課金(v1)
 */
public class PendingPurchaseData implements Serializable {

	private static final long serialVersionUID = 1L;

	/** アクセストークン */
	String accessToken;
	/** コインID */
	int coinId;
	/** 決済種別 */
	String settlementType;
	/** 決済番号 */
	String settlementNo;
	/** 決済結果 */
	String settlementResult;
	/** 署名 */
	String signature;
}
