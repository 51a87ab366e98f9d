/*
 * Changes only the service id (6) and keeps every TicketDataJapan answer.
 */
package com.norratro.service.data;

/**
 * OpenSocial用 アプリ共通、サーバデータ定義
 */
public class TicketDataOpenSocial extends TicketDataJapan
{
    public TicketDataOpenSocial()
    {
    }

    @Override
    public int getServiceId()
    {
        return 6;
    }
}
