package com.norratro.utils.service;

public interface ResponseListener {
	void onData(int responseCode, int bytesRead, int tag, int contextId, int async);
}
