// Stands in for FlycoDialog's NormalDialog: a title, a content text and two buttons.
package com.flyco.dialog.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flyco.dialog.listener.OnBtnClickL;

public class NormalDialog extends Dialog {
    private final TextView titleView, contentView;
    private final Button btn1, btn2;
    private final GradientDrawable background = new GradientDrawable();
    private float widthScale = 0;
    private OnBtnClickL l1, l2;

    public NormalDialog(Context context) {
        super(context);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(30, 30, 30, 30);
        background.setColor(Color.WHITE);
        root.setBackground(background);
        titleView = new TextView(context);
        titleView.setTextColor(Color.BLACK);
        contentView = new TextView(context);
        contentView.setTextColor(Color.DKGRAY);
        LinearLayout buttons = new LinearLayout(context);
        btn1 = new Button(context);
        btn2 = new Button(context);
        LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        buttons.addView(btn1, half);
        buttons.addView(btn2, new LinearLayout.LayoutParams(half));
        root.addView(titleView);
        root.addView(contentView);
        root.addView(buttons);
        setContentView(root);
        // The listeners are read at click time: callers set them after show().
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (l1 != null) l1.onBtnClick(); else dismiss();
            }
        });
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (l2 != null) l2.onBtnClick(); else dismiss();
            }
        });
    }

    public NormalDialog title(String title) {
        titleView.setText(title);
        return this;
    }

    public NormalDialog isTitleShow(boolean show) {
        titleView.setVisibility(show ? View.VISIBLE : View.GONE);
        return this;
    }

    public NormalDialog cornerRadius(float dp) {
        background.setCornerRadius(dp * getContext().getResources().getDisplayMetrics().density);
        return this;
    }

    public NormalDialog content(String content) {
        contentView.setText(content);
        return this;
    }

    public NormalDialog contentGravity(int gravity) {
        contentView.setGravity(gravity);
        return this;
    }

    public NormalDialog btnTextSize(float left, float right) {
        btn1.setTextSize(TypedValue.COMPLEX_UNIT_SP, left);
        btn2.setTextSize(TypedValue.COMPLEX_UNIT_SP, right);
        return this;
    }

    public NormalDialog widthScale(float scale) {
        widthScale = scale;
        return this;
    }

    public NormalDialog btnText(String... texts) {
        // Any number of texts is accepted and only the first two are used here. FlycoDialog's
        // NormalDialog takes one to three texts, the third naming a middle button, and throws for
        // any other count.
        if (texts.length > 0) btn1.setText(texts[0]);
        if (texts.length > 1) btn2.setText(texts[1]);
        return this;
    }

    public void setOnBtnClickL(OnBtnClickL... listeners) {
        // Extra listeners are dropped and an empty call clears both. FlycoDialog throws unless one
        // to three listeners are passed, and the third one serves the middle button.
        l1 = listeners.length > 0 ? listeners[0] : null;
        l2 = listeners.length > 1 ? listeners[1] : null;
    }

    @Override
    public void show() {
        super.show();
        if (widthScale > 0) {
            int w = (int) (getContext().getResources().getDisplayMetrics().widthPixels * widthScale);
            getWindow().setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
