/*
 * Defines the callbacks that report a payment outcome. Each WithGoods variant and the coded
 * PayFail have default bodies that drop their extra argument and forward to the plain method, so
 * an implementer only has to supply the four abstract ones.
 */
package com.zallavel.lib_commons;

public interface SfIsPayOrderListener {

        /**
         * By default respCode is discarded and only respMsg reaches PayFail(String).
         */
        default void PayFail(int respCode, String respMsg) {
                PayFail(respMsg);
        }

        void PaySucceed(String uOrderNo, String ugTid, float orderAmount, String currency, String eventType, String subject);

        default void PaySucceedWithGoods(String uOrderNo, String ugTid, float orderAmount, String currency, String eventType, String subject, String goods) {
                PaySucceed(uOrderNo, ugTid, orderAmount, currency, eventType, subject);
        }

        void PayFail(String msg);

        void BePayAndReward(String uOrderNo, String ugTid, float orderAmount, String currency, String eventType, String subject);

        default void BePayAndRewardWithGoods(String uOrderNo, String ugTid, float orderAmount, String currency, String eventType, String subject, String goods) {
                BePayAndReward(uOrderNo, ugTid, orderAmount, currency, eventType, subject);
        }

        void BePayNotReward(String uOrderNo, String ugTid, String currency, String orderAmount, String eventType, String subject);

        /**
         * The arguments are forwarded in the same order, with currency before the string
         * orderAmount, matching BePayNotReward.
         */
        default void BePayNotRewardWithGoods(String uOrderNo, String ugTid, String currency, String orderAmount, String eventType, String subject, String goods) {
                BePayNotReward(uOrderNo, ugTid, currency, orderAmount, eventType, subject);
        }
}
