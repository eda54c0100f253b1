package com.talnevio.ring.enums;

/**
 * 搜索结果排序方式，名称作为参数 sort 发送
 */
public enum MusicSortEnum {
    BOOST
}
