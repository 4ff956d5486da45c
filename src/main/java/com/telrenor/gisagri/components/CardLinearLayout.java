package com.telrenor.gisagri.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Card do carrossel de mapas. Os adapters do carrossel diminuem os cards ao lado do atual e
 * aumentam o atual conforme o deslocamento do ViewPager; a escala vale para o card inteiro.
 */
public class CardLinearLayout extends LinearLayout {

    public CardLinearLayout(Context context) {
        super(context);
    }

    public CardLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Aplica a mesma escala na largura e na altura, a partir do centro do card. 1.0 é o tamanho
     * normal (card atual) e 0.7 o dos cards vizinhos.
     */
    public void setScaleBoth(float scale) {
        // O pivô padrão de uma View já é o centro; a escala acompanha o tamanho atual do card.
        setScaleX(scale);
        setScaleY(scale);
    }
}
