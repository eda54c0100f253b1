package com.talnevio.ring.enums;

/**
 * 移动铃声支付类型，与铃声的 chinamobilePayType 字段（名称）比较
 */
public enum ChinaMobilePayTypeEnum {
    MONTHLY, SINGLE
}
