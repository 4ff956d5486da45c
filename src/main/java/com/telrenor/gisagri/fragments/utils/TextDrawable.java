package com.telrenor.gisagri.fragments.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

/**
 * Drawable que desenha um texto de uma linha (ex.: o limite de velocidade do próximo trecho na
 * navegação), para ser usado onde se espera uma imagem. O tamanho intrínseco é o do texto, então
 * a ImageView o ajusta ao seu tamanho como faria com uma imagem.
 */
public class TextDrawable extends Drawable {

    /**
     * Posição vertical do texto nos limites do drawable.
     */
    public enum VerticalAlignment {
        // A linha do texto (do topo das letras mais altas ao fim das descendentes) fica
        // centralizada, e o texto é desenhado sobre a linha de base dela.
        BASELINE
    }

    private final String text;
    private final ColorStateList color;
    private final VerticalAlignment verticalAlignment;
    private final Paint paint;

    private final int intrinsicWidth;
    private final int intrinsicHeight;

    /**
     * @param textSize tamanho do texto em sp
     */
    public TextDrawable(Context context, String text, ColorStateList color, float textSize,
                        VerticalAlignment verticalAlignment) {
        this.text = text == null ? "" : text;
        this.color = color;
        this.verticalAlignment = verticalAlignment;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize,
                context.getResources().getDisplayMetrics()));
        paint.setColor(color.getColorForState(getState(), color.getDefaultColor()));

        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        intrinsicWidth = (int) Math.ceil(paint.measureText(this.text));
        intrinsicHeight = (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();

        float x = bounds.exactCenterX();
        float y;
        switch (verticalAlignment) {
            case BASELINE:
            default:
                // Topo da linha centralizado nos limites, mais a subida (ascent) até a base.
                y = bounds.top + (bounds.height() - (fontMetrics.descent - fontMetrics.ascent)) / 2f
                        - fontMetrics.ascent;
                break;
        }
        canvas.drawText(text, x, y, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return intrinsicWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return intrinsicHeight;
    }

    @Override
    public boolean isStateful() {
        return color.isStateful();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        int newColor = color.getColorForState(state, color.getDefaultColor());
        if (newColor != paint.getColor()) {
            // Mantém o alpha definido por setAlpha.
            int alpha = paint.getAlpha();
            paint.setColor(newColor);
            paint.setAlpha(alpha);
            invalidateSelf();
            return true;
        }
        return false;
    }

    @Override
    public void setAlpha(int alpha) {
        if (paint.getAlpha() != alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public int getAlpha() {
        return paint.getAlpha();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
