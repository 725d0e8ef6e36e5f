// Stands in for com.baoyz:swipemenulistview (not served by Maven Central): a ListView whose rows show
// a menu of buttons, built by the SwipeMenuCreator, when swiped from right to left.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Unlike the library's list, this one neither wraps the adapter nor slides the row aside. A
 * leftward drag past the touch slop cancels the gesture for the list and shows the row's menu as a
 * popup at the row's right edge, with no animation.
 */
public class SwipeMenuListView extends ListView {
    private SwipeMenuCreator creator;
    private OnMenuItemClickListener listener;
    private PopupWindow popup;
    private final int touchSlop;
    private float downX;
    private float downY;
    private int downPosition = INVALID_POSITION;
    private boolean swiped;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        this.creator = creator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.listener = listener;
    }

    /** Watches each gesture before the list and its rows do; a leftward drag on a row opens its menu. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            downPosition = pointToPosition((int) downX, (int) downY);
            swiped = false;
        } else if (swiped) {
            return true;
        } else if (downPosition != INVALID_POSITION && creator != null) {
            float dx = downX - ev.getX();
            if (dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                swiped = true;
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
                openMenu(downPosition);
                return true;
            }
            if (Math.abs(ev.getY() - downY) > touchSlop) {
                downPosition = INVALID_POSITION; // a scroll, not a swipe
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private void openMenu(final int position) {
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row == null) {
            return;
        }
        closeMenu();
        final SwipeMenu menu = new SwipeMenu();
        creator.create(menu);
        LinearLayout bar = new LinearLayout(getContext());
        int width = 0;
        for (int i = 0; i < menu.getMenuItems().size(); i++) {
            SwipeMenuItem item = menu.getMenuItems().get(i);
            View button;
            if (item.icon != 0) {
                ImageView image = new ImageView(getContext());
                image.setImageResource(item.icon);
                image.setScaleType(ImageView.ScaleType.CENTER);
                button = image;
            } else {
                TextView text = new TextView(getContext());
                text.setText(item.title);
                text.setGravity(Gravity.CENTER);
                if (item.titleSize > 0) {
                    text.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.titleSize);
                }
                if (item.titleColor != 0) {
                    text.setTextColor(item.titleColor);
                }
                button = text;
            }
            button.setBackground(item.background);
            final int index = i;
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener == null || !listener.onMenuItemClick(position, menu, index)) {
                        closeMenu();
                    }
                }
            });
            bar.addView(button, new LinearLayout.LayoutParams(item.width, LayoutParams.MATCH_PARENT));
            width += item.width;
        }
        popup = new PopupWindow(bar, width, row.getHeight(), true);
        // a background lets a touch outside the menu close it on every API level
        popup.setBackgroundDrawable(new ColorDrawable(0));
        popup.setOutsideTouchable(true);
        popup.showAsDropDown(row, row.getWidth() - width, -row.getHeight());
    }

    private void closeMenu() {
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        closeMenu();
        super.onDetachedFromWindow();
    }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }
}
