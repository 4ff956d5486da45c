package com.telrenor.gisagri.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * Campo numérico com os drawables laterais (android:drawableLeft / android:drawableRight) usados
 * como botões: o toque em um deles é repassado ao DrawableClickListener, que decide o novo
 * valor (ex.: esquerda diminui, direita aumenta). O toque no texto continua editando o campo.
 */
public class CustomNumberPicker extends EditText {

    private DrawableClickListener drawableClickListener;

    // Drawable tocado no ACTION_DOWN; o clique só vale se o ACTION_UP cair no mesmo drawable.
    private DrawableClickListener.DrawablePosition touchedPosition;

    public CustomNumberPicker(Context context) {
        super(context);
    }

    public CustomNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomNumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDrawableClickListener(DrawableClickListener listener) {
        this.drawableClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (drawableClickListener != null) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    touchedPosition = getDrawablePosition(event);
                    if (touchedPosition != null) {
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touchedPosition != null) {
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (touchedPosition != null) {
                        DrawableClickListener.DrawablePosition position = touchedPosition;
                        touchedPosition = null;
                        if (position == getDrawablePosition(event)) {
                            drawableClickListener.onClick(position);
                        }
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    if (touchedPosition != null) {
                        touchedPosition = null;
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Retorna o drawable sob o toque, ou null se o toque caiu na área do texto. A área de cada
     * drawable vai da borda da view até o fim do seu padding composto (padding + drawable +
     * drawablePadding).
     */
    private DrawableClickListener.DrawablePosition getDrawablePosition(MotionEvent event) {
        Drawable[] drawables = getCompoundDrawables();
        Drawable left = drawables[0];
        Drawable right = drawables[2];
        float x = event.getX();

        if (left != null && x <= getCompoundPaddingLeft()) {
            return DrawableClickListener.DrawablePosition.LEFT;
        }
        if (right != null && x >= getWidth() - getCompoundPaddingRight()) {
            return DrawableClickListener.DrawablePosition.RIGHT;
        }
        return null;
    }

    public interface DrawableClickListener {

        enum DrawablePosition {
            LEFT,
            RIGHT
        }

        void onClick(DrawablePosition target);
    }
}
