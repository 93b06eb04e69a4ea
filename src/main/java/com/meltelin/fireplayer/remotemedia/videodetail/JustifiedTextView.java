/*
 * TextView whose onDraw walks the layout's own line breaks and draws each line itself, either in
 * one call or one code point at a time with an equal extra gap. The layout still decides where
 * lines break; only the horizontal placement within each line changes.
 */
package com.meltelin.fireplayer.remotemedia.videodetail;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 两端对齐的文本（视频简介）：除段落最后一行外，每行把多余的宽度平均分到字与字之间。
 */
public class JustifiedTextView extends TextView {

	public JustifiedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Layout layout = getLayout();
		// Before the first layout pass there are no line breaks to follow, so the stock TextView
		// drawing is used.
		if (layout == null) {
			super.onDraw(canvas);
			return;
		}
		TextPaint paint = getPaint();
		paint.setColor(getCurrentTextColor());
		paint.drawableState = getDrawableState();
		CharSequence text = getText();
		float left = getCompoundPaddingLeft();
		float top = getExtendedPaddingTop();
		int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		int lineCount = layout.getLineCount();
		for (int i = 0; i < lineCount; i++) {
			String line = text.subSequence(layout.getLineStart(i), layout.getLineEnd(i)).toString();
			// A line ends a paragraph when it is the last line or carries the newline; the newline
			// is then stripped so it is neither measured nor drawn.
			boolean paragraphEnd = i == lineCount - 1 || line.endsWith("\n");
			if (line.endsWith("\n")) {
				line = line.substring(0, line.length() - 1);
			}
			float y = top + layout.getLineBaseline(i);
			int chars = line.codePointCount(0, line.length());
			// With one code point there is nothing to spread, and chars - 1 below would be zero.
			if (paragraphEnd || chars < 2) {
				canvas.drawText(line, left, y, paint);
				continue;
			}
			// Example: a width of 300 and a line measuring 240 with 7 code points give a gap of
			// (300 - 240) / 6 = 10, added after each character.
			float gap = (width - paint.measureText(line)) / (chars - 1);
			float x = left;
			int index = 0;
			// Steps by code points, so a surrogate pair is drawn and measured as one character.
			while (index < line.length()) {
				int next = line.offsetByCodePoints(index, 1);
				String c = line.substring(index, next);
				canvas.drawText(c, x, y, paint);
				x += paint.measureText(c) + gap;
				index = next;
			}
		}
	}
}
