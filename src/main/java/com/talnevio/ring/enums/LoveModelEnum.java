package com.talnevio.ring.enums;

/**
 * 点赞对象类型，名称作为参数 type 发送：RING 铃声，PAPER 歌单
 */
public enum LoveModelEnum {
    RING, PAPER
}
