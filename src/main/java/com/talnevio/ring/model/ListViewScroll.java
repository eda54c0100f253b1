package com.talnevio.ring.model;

/**
 * 列表的滚动位置：第一个可见条目及其顶部偏移
 */
public class ListViewScroll {

    private final int firstVisiblePosition;
    private final int top;

    public ListViewScroll(int firstVisiblePosition, int top) {
        this.firstVisiblePosition = firstVisiblePosition;
        this.top = top;
    }

    public int getFirstVisiblePosition() {
        return firstVisiblePosition;
    }

    public int getTop() {
        return top;
    }
}
