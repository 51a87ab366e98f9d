package com.norratro.ticket;

import android.widget.ProgressBar;

import com.norratro.sns.GameWebChromeClient;

/**
 * チケットローダー用WebChromeClient (読み込み中はプログレスバーを表示する)
 */
public class TicketWebChromeClient extends GameWebChromeClient
{
	public TicketWebChromeClient(ProgressBar pbar)
	{
		setProgressBar(pbar);
	}
}
