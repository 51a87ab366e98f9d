/*
 * Changes only the service id (12) and keeps every TicketDataJapanAmazon answer.
 */
package com.norratro.service.data;

/**
 * OpenSocial アマゾン用 アプリ共通、サーバデータ定義
 */
public class TicketDataJapanAmazonOpenSocial extends TicketDataJapanAmazon
{
    public TicketDataJapanAmazonOpenSocial()
    {
    }

    @Override
    public int getServiceId()
    {
        return 12;
    }
}
