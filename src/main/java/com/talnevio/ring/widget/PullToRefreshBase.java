package com.talnevio.ring.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 下拉刷新/上拉加载的容器：竖排头部提示、可刷新的控件和尾部提示。
 * 在顶部下拉或在底部上拉超过阈值后松手，调用监听器对应的方法，直到 onRefreshComplete。
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public static enum Mode {
		/** 不能拉动 */
		DISABLED,
		/** 可下拉刷新，也可上拉加载 */
		BOTH
	}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh2(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh2(PullToRefreshBase<V> refreshView);
	}

	public interface OnLastItemVisibleListener {
		void onLastItemVisible();
	}

	/** 拉动距离与手指移动距离之比的倒数 */
	private static final float FRICTION = 2.0f;
	private static final int PULL_NONE = 0;
	private static final int PULL_DOWN = 1;
	private static final int PULL_UP = 2;

	private T refreshableView;
	private TextView header;
	private TextView footer;
	private Mode mode = Mode.BOTH;
	private OnRefreshListener2<T> listener;
	private int touchSlop;
	/** 松手即刷新的拉动距离（像素） */
	private int threshold;
	private float startY;
	private int pulling = PULL_NONE;
	private boolean refreshing;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		threshold = (int) (60 * getResources().getDisplayMetrics().density);
		header = createTip(context);
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		footer = createTip(context);
		addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/** 创建可刷新的控件，attrs 为本控件在布局中的属性 */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** 控件是否已在顶部，可以下拉 */
	protected abstract boolean isReadyForPullStart();

	/** 控件是否已在底部，可以上拉 */
	protected abstract boolean isReadyForPullEnd();

	private TextView createTip(Context context) {
		TextView tip = new TextView(context);
		tip.setGravity(Gravity.CENTER);
		tip.setVisibility(View.GONE);
		return tip;
	}

	public final T getRefreshableView() {
		return refreshableView;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void setOnRefreshListener2(OnRefreshListener2<T> listener) {
		this.listener = listener;
	}

	/** 刷新或加载结束，收起提示 */
	public void onRefreshComplete() {
		refreshing = false;
		pulling = PULL_NONE;
		header.setVisibility(View.GONE);
		footer.setVisibility(View.GONE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mode == Mode.DISABLED || refreshing) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = ev.getY();
			pulling = PULL_NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			checkPull(ev.getY());
			break;
		}
		return pulling != PULL_NONE;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mode == Mode.DISABLED || refreshing) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 子控件没接住的按下，由这里接住以便拉动
			startY = ev.getY();
			pulling = PULL_NONE;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (pulling == PULL_NONE) {
				checkPull(ev.getY());
			}
			if (pulling != PULL_NONE) {
				showPull(distance(ev.getY()));
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (pulling != PULL_NONE) {
				release(ev.getAction() == MotionEvent.ACTION_UP ? distance(ev.getY()) : 0);
			}
			return true;
		}
		return false;
	}

	/** 手指移动超过 touchSlop，且控件在顶部（下拉）或底部（上拉）时开始拉动 */
	private void checkPull(float y) {
		float dy = y - startY;
		if (dy > touchSlop && isReadyForPullStart()) {
			pulling = PULL_DOWN;
		} else if (dy < -touchSlop && isReadyForPullEnd()) {
			pulling = PULL_UP;
		}
	}

	/** 当前拉动的距离（像素） */
	private int distance(float y) {
		float dy = pulling == PULL_DOWN ? y - startY : startY - y;
		return (int) (Math.max(0, dy) / FRICTION);
	}

	private void showPull(int distance) {
		TextView tip = pulling == PULL_DOWN ? header : footer;
		if (distance == 0) {
			tip.setVisibility(View.GONE);
			return;
		}
		tip.setVisibility(View.VISIBLE);
		tip.setHeight(distance);
		if (pulling == PULL_DOWN) {
			tip.setText(distance >= threshold ? "松开刷新" : "下拉刷新");
		} else {
			tip.setText(distance >= threshold ? "松开加载更多" : "上拉加载更多");
		}
	}

	/** 松手：拉过阈值则刷新，否则收起 */
	private void release(int distance) {
		int pulled = pulling;
		if (distance < threshold) {
			onRefreshComplete();
			return;
		}
		refreshing = true;
		pulling = PULL_NONE;
		TextView tip = pulled == PULL_DOWN ? header : footer;
		tip.setVisibility(View.VISIBLE);
		tip.setHeight(threshold);
		tip.setText(pulled == PULL_DOWN ? "正在刷新..." : "正在加载...");
		if (listener != null) {
			if (pulled == PULL_DOWN) {
				listener.onPullDownToRefresh2(this);
			} else {
				listener.onPullUpToRefresh2(this);
			}
		}
	}
}
