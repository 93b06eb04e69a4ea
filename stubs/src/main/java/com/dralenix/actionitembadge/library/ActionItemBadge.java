/*
 * Stand-in for com.dralenix.actionitembadge.library.ActionItemBadge (Android-ActionItemBadge,
 * not served): only the members the app calls. update() puts the icon and the count on the menu
 * item's action view (the app's menu_badge layout; its ImageView and TextView are found by type)
 * and keeps a click on it reaching Activity.onOptionsItemSelected; hide() hides the count.
 */
package com.dralenix.actionitembadge.library;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

public class ActionItemBadge {

	public enum BadgeStyle {
		RED(0xffcc0000);

		private final int mColor;

		BadgeStyle(int color) {
			mColor = color;
		}

		public int getColor() {
			return mColor;
		}
	}

	public static void update(final Activity activity, final MenuItem menu, Iconify.IconValue icon,
			BadgeStyle style, int number) {
		View actionView = menu.getActionView();
		find(actionView, ImageView.class).setImageDrawable(
				new IconDrawable(activity, icon).color(Color.WHITE).actionBarSize());
		TextView badgeView = find(actionView, TextView.class);
		float density = activity.getResources().getDisplayMetrics().density;
		GradientDrawable background = new GradientDrawable();
		background.setCornerRadius(8 * density);
		background.setColor(style.getColor());
		badgeView.setBackgroundDrawable(background);
		badgeView.setTextColor(Color.WHITE);
		badgeView.setGravity(Gravity.CENTER);
		int padding = (int) (4 * density);
		badgeView.setPadding(padding, 0, padding, 0);
		badgeView.setText(String.valueOf(number));
		badgeView.setVisibility(number > 0 ? View.VISIBLE : View.GONE);
		actionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.onOptionsItemSelected(menu);
			}
		});
	}

	public static void hide(MenuItem menu) {
		find(menu.getActionView(), TextView.class).setVisibility(View.GONE);
	}

	/** First view of the type in the tree. */
	private static <V extends View> V find(View view, Class<V> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				V found = find(group.getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
