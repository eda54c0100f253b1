package com.talnevio.ring.enums;

/**
 * 横幅类型，与横幅的 type 字段（名称）比较
 */
public enum BannerEnum {
    COLLECTIONS, WAP, TB
}
