/*
 * Groups the callback interfaces handed to a TicketMenu.
 */
package com.norratro.ticket;

public class GameDataListener
{
	public interface OnFinishListener{
	}

	public interface OnLoadUrlListener{
		public void onLoadUrl(int type);
	}

	public interface OnStateListener{
	}
}
