package com.norratro.ticket.c2dm;

import com.norratro.c2dm.BaseC2dmReceiver;

/**
 * C2DMを受信するレシーバクラス
 */
public class TicketC2dmReceiver extends BaseC2dmReceiver {
}
