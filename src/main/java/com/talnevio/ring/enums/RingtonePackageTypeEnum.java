package com.talnevio.ring.enums;

/**
 * 铃声包中每首铃声的用途，与铃声的 type 字段（名称）比较
 */
public enum RingtonePackageTypeEnum {
    PHONE, ALARM, NOTIFICATION
}
