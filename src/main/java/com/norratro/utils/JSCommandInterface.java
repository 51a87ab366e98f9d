package com.norratro.utils;

import com.norratro.sns.JacketJSCommand;

/**
 * JacketViewがJavaScriptのコマンドを処理するオブジェクトを作る.
 */
public interface JSCommandInterface {
	@SuppressWarnings("rawtypes")
	JacketJSCommand makeJSCommand();
}
