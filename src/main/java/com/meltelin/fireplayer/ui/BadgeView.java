/*
 * Builds a rounded label with bold white text. Its constructor wraps the target view in a private
 * FrameLayout subclass that takes over the target's place, index and layout params in its parent.
 * The badge is added as the container's last child, so it draws over the target. A second badge
 * for the same target reuses that container and removes the earlier badge. show sets top-right
 * gravity with the stored margins before making the badge visible, so setBadgeMargin only takes
 * effect at the next show.
 */
package com.meltelin.fireplayer.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 显示在目标View角上的数字角标。构造时把目标View放进一个FrameLayout，角标叠在目标之上；
 * 角标初始隐藏，show()显示，toggle()切换。
 */
public class BadgeView extends TextView {

    private static final int DEFAULT_BADGE_COLOR = Color.parseColor("#CCFF0000");

    private int mHorizontalMargin;
    private int mVerticalMargin;

    public BadgeView(Context context, View target) {
        super(context);
        // Sizes are in dp, converted with the screen density; at density 2, for example, the
        // padding and the margins are 10 px and the corner radius is 16 px.
        float density = getResources().getDisplayMetrics().density;
        int padding = (int) (5 * density);
        setPadding(padding, 0, padding, 0);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(8 * density);
        background.setColor(DEFAULT_BADGE_COLOR);
        setBackgroundDrawable(background);
        mHorizontalMargin = mVerticalMargin = (int) (5 * density);
        // Hidden until show is called.
        setVisibility(View.GONE);
        applyTo(target);
    }

    private void applyTo(View target) {
        ViewParent parent = target.getParent();
        if (parent instanceof BadgeContainer) {
            // 目标已被之前的角标包过：换下旧角标，不再嵌套一层
            BadgeContainer container = (BadgeContainer) parent;
            for (int i = container.getChildCount() - 1; i >= 0; i--) {
                if (container.getChildAt(i) instanceof BadgeView) {
                    container.removeViewAt(i);
                }
            }
            container.addView(this);
            return;
        }
        // The target must already have a parent ViewGroup.
        ViewGroup group = (ViewGroup) parent;
        ViewGroup.LayoutParams lp = target.getLayoutParams();
        // The index and layout params are read before the target is removed, so the container goes
        // into the same slot with the same params and the siblings keep their order.
        int index = group.indexOfChild(target);
        group.removeView(target);
        BadgeContainer container = new BadgeContainer(getContext());
        group.addView(container, index, lp);
        // 容器已占了目标的位置与边距：目标在容器里铺满宽度，不再重复边距
        container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        container.addView(this);
        // Asks the parent to redraw now that its child has changed.
        group.invalidate();
    }

    /** 角标总在右上角，不论position为何值 */
    public void setBadgePosition(int position) {
    }

    /** 角标距目标边缘的水平、垂直距离（像素） */
    public void setBadgeMargin(int horizontal, int vertical) {
        mHorizontalMargin = horizontal;
        mVerticalMargin = vertical;
    }

    public void show() {
        // New params are built on each show, so margins changed since the last show apply.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.RIGHT | Gravity.TOP;
        // Only the top and right margins are set, since gravity pins the badge to the top-right
        // corner; setBadgeMargin(4, 6), for example, places it 4 px from the right edge and 6 px
        // from the top.
        lp.setMargins(0, mVerticalMargin, mHorizontalMargin, 0);
        setLayoutParams(lp);
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    /**
     * A badge that was never shown is GONE, so the first toggle shows it.
     */
    public void toggle() {
        if (getVisibility() == View.VISIBLE) {
            hide();
        } else {
            show();
        }
    }

    /** 包住目标View与角标的容器 */
    private static class BadgeContainer extends FrameLayout {
        BadgeContainer(Context context) {
            super(context);
        }
    }
}
