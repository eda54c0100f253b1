package com.talnevio.ring.enums;

/**
 * 电信铃声支付类型，与铃声的 chinatelecomPayType 字段（名称）比较
 */
public enum ChinaTelecomPayTypeEnum {
    MONTHLY, SINGLE
}
