/*
 * Exception with a fixed message for a broadcast whose result is unknown.
 */
package com.jaltefen.trxbest.wallet

class TransferBroadcastUnknown : Exception("广播结果未知，请查询链上记录，切勿重复转账")
