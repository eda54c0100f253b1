package com.talnevio.ring.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * 播放按钮：空闲时显示播放三角，缓冲时显示转圈，播放时显示进度环（cusview）和停止方块
 */
public class PlayButton extends FrameLayout {

	private static final int STATE_IDLE = 0;
	private static final int STATE_BUFFERING = 1;
	private static final int STATE_PLAYING = 2;

	/** 播放进度环，进度 0~100 */
	public ProgressCircle cusview;
	/** 缓冲时的转圈 */
	private ProgressBar loading;
	private int state = STATE_IDLE;
	/** 列表中盖在歌曲图片上时画半透明底 */
	private boolean translucent;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Path triangle = new Path();

	public PlayButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		loading = new ProgressBar(context);
		loading.setIndeterminate(true);
		addView(loading, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		cusview = new ProgressCircle(context);
		addView(cusview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		reset();
	}

	/** 回到空闲，进度清零 */
	public void reset() {
		cusview.reset();
		setState(STATE_IDLE);
	}

	/** 从头开始缓冲 */
	public void start() {
		cusview.reset();
		setState(STATE_BUFFERING);
	}

	/** 暂停后继续：缓冲，保留进度 */
	public void resume() {
		setState(STATE_BUFFERING);
	}

	/** 缓冲完毕，开始播放，显示进度环 */
	public void prepared() {
		setState(STATE_PLAYING);
	}

	/** 收到播放进度时，条目若已被复用重置，则恢复播放状态 */
	public void start2() {
		if (state != STATE_PLAYING) {
			prepared();
		}
	}

	/** 半透明底，用于盖在图片上 */
	public void setTranslucent() {
		translucent = true;
		invalidate();
	}

	private void setState(int state) {
		this.state = state;
		loading.setVisibility(state == STATE_BUFFERING ? View.VISIBLE : View.GONE);
		cusview.setVisibility(state == STATE_PLAYING ? View.VISIBLE : View.GONE);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
		if (translucent) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0x80000000);
			canvas.drawCircle(cx, cy, r, paint);
		}
		if (state == STATE_IDLE) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.WHITE);
			triangle.reset();
			triangle.moveTo(cx - r * 0.3f, cy - r * 0.4f);
			triangle.lineTo(cx + r * 0.45f, cy);
			triangle.lineTo(cx - r * 0.3f, cy + r * 0.4f);
			triangle.close();
			canvas.drawPath(triangle, paint);
		}
	}

	/**
	 * 圆环进度
	 */
	public static class ProgressCircle extends View {

		private int progress;
		private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private RectF oval = new RectF();

		public ProgressCircle(Context context) {
			super(context);
		}

		/** @param progress 0~100 */
		public void setProgress(int progress) {
			this.progress = Math.max(0, Math.min(100, progress));
			invalidate();
		}

		public void reset() {
			setProgress(0);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float cx = getWidth() / 2f, cy = getHeight() / 2f;
			float stroke = Math.max(2f, Math.min(cx, cy) / 8f);
			float r = Math.min(cx, cy) - stroke;
			oval.set(cx - r, cy - r, cx + r, cy + r);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(stroke);
			paint.setColor(0x66FFFFFF);
			canvas.drawCircle(cx, cy, r, paint);
			paint.setColor(Color.WHITE);
			canvas.drawArc(oval, -90, progress * 3.6f, false, paint);
			// 停止方块
			paint.setStyle(Paint.Style.FILL);
			float half = r * 0.3f;
			canvas.drawRect(cx - half, cy - half, cx + half, cy + half, paint);
		}
	}
}
