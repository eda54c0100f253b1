package com.talnevio.ring.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 字母快速选择条：竖排 A~Z 和 #，触摸到的字母以消息 100110（obj 为字母）发给 setHandler 设置的 Handler
 */
public class QuickSelector extends View {

	/** 触摸字母的消息 */
	private static final int WHAT_LETTER = 100110;
	/** 下标 0~25 为 A~Z，26 为 # */
	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
			"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	private Handler handler;
	/** 字母条可触摸的总高度（像素），未设置时用控件高度 */
	private int heightForTouch;
	/** 当前选中的下标，-1 表示未选中 */
	private int lastSelectPosition = -1;
	/** 手指是否正在字母条上滑动 */
	private boolean moving;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public QuickSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setHeightForTouch(int heightForTouch) {
		this.heightForTouch = heightForTouch;
		invalidate();
	}

	/** 选中下标（-1 为不选） */
	public void setSelection(int position) {
		lastSelectPosition = position;
		invalidate();
	}

	public int getLastSelectPosition() {
		return lastSelectPosition;
	}

	public boolean isMoving() {
		return moving;
	}

	private float cellHeight() {
		return (heightForTouch > 0 ? heightForTouch : getHeight()) / (float) LETTERS.length;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			moving = false;
			select(event.getY(), true);
			break;
		case MotionEvent.ACTION_MOVE:
			moving = true;
			select(event.getY(), false);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			moving = false;
			break;
		}
		return true;
	}

	/**
	 * 选中 y 处的字母并报告；滑动时只在换了字母时报告
	 */
	private void select(float y, boolean always) {
		float cell = cellHeight();
		if (cell <= 0 || y < 0) {
			return;
		}
		int index = (int) (y / cell);
		if (index >= LETTERS.length || (!always && index == lastSelectPosition)) {
			return;
		}
		setSelection(index);
		if (handler != null) {
			handler.obtainMessage(WHAT_LETTER, LETTERS[index]).sendToTarget();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cell = cellHeight();
		paint.setTextSize(Math.min(cell * 0.7f, getWidth() * 0.8f));
		for (int i = 0; i < LETTERS.length; i++) {
			paint.setColor(i == lastSelectPosition ? Color.parseColor("#FF6F00") : Color.parseColor("#757575"));
			canvas.drawText(LETTERS[i], getWidth() / 2f, cell * i + cell * 0.75f, paint);
		}
	}
}
