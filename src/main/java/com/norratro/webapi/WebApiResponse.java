/*
 * Holds one response: result code, sub code, request ID, URL and payload, all set once in the
 * constructor. Getters cover the result code, URL and payload.
 */
package com.norratro.webapi;

/**
 * Web API レスポンスデータ管理用
 * 
 */
public class WebApiResponse {
	private final int resultCode;
	private final int subCode;
	private final String requestId;
	private final String url;
	private final String payload;
	
    /**
     * Values are stored exactly as passed, including nulls.
     */
    public WebApiResponse(int resultCode, int subCode, String requestId, String url, String payload) {
    	this.resultCode = resultCode;
    	this.subCode = subCode;
    	this.requestId = requestId;
    	this.url = url;
    	this.payload = payload;
    }
    public int getResultCode() {
		return resultCode;
	}
	public String getUrl() {
		return url;
	}
	public String getPayload() {
		return payload;
	}
}
