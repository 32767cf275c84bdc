/*
 * A NestedScrollWebView subclass that logs and swallows runtime exceptions from URL loading,
 * drawing and the text-editor check, so they do not propagate. A static counter shared by every
 * instance tracks how many views are resumed. The global WebView timers resume when the first view
 * resumes and pause when the count falls back to zero. Input connections given to the keyboard are
 * wrapped in WrappedInputConnection.
 */
package ru.norlavia.android.app.ui.common.view.webview;

import input.WrappedInputConnection;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.telefonica.nestedscrollwebview.NestedScrollWebView;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import ru.norlavia.android.app.util.SysUtils;

/**
 * Обработка работы со скроллом подключена внешней либой, через NestedScrollWebView.
 *
 */
public class WebView extends NestedScrollWebView {

	public static final String TAG = WebView.class.getSimpleName();

	/**
	 * Relies on each onResume being matched by one onPause. For example, with two resumed views
	 * the count is 2; pausing one leaves 1 and the timers keep running, and pausing the second
	 * reaches 0 and pauses them.
	 */
	public static final AtomicInteger resumedCount = new AtomicInteger(0);

	public WebView(Context context) {
		super(context);
	}

	public WebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void onPause() {
		super.onPause();
		// pauseTimers affects every WebView in the process, which is why it only runs when no
		// instance is still resumed.
		if (resumedCount.decrementAndGet() == 0) pauseTimers();
	}

	@Override
	public void onResume() {
		// getAndIncrement returns the previous value, so 0 means this is the first view to resume.
		if (resumedCount.getAndIncrement() == 0) resumeTimers();
		super.onResume();
	}

	@Override
	public void loadUrl(String url) {
		try {
			super.loadUrl(url);
		} catch (RuntimeException e) {
			SysUtils.logError(TAG, "Unable to load url", e);
		}
	}

	@Override
	public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
		try {
			super.loadUrl(url, additionalHttpHeaders);
		} catch (RuntimeException e) {
			SysUtils.logError(TAG, "Unable to load url", e);
		}
	}

	@Override
	public boolean onCheckIsTextEditor() {
		try {
			return super.onCheckIsTextEditor();
		} catch (RuntimeException e) {
			SysUtils.logError(this, "onCheckIsTextEditor failed", e);
			return false;
		}
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		InputConnection inputConnection = super.onCreateInputConnection(outAttrs);
		// A null from the framework passes through unchanged, meaning no input connection.
		return inputConnection != null ? new WrappedInputConnection(inputConnection) : null;
	}

	@Override
	public void onDraw(Canvas canvas) {
		try {
			super.onDraw(canvas);
		} catch (RuntimeException e) {
			SysUtils.logError(TAG, "Unable draw frame", e);
		}
	}
}
