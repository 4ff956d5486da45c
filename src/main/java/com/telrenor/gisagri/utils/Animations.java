package com.telrenor.gisagri.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Animações de abrir e fechar uma view (ex.: a lista de arquivos de um grupo da central de
 * sincronização), variando a altura. Um novo expand/collapse na mesma view cancela o anterior e
 * parte da altura em que ela está.
 */
public class Animations {

    /** Duração mínima e máxima, em ms; no meio, 1 ms por dp de altura. */
    private static final int MIN_DURATION = 150;
    private static final int MAX_DURATION = 500;

    private static final Map<View, ValueAnimator> running = new WeakHashMap<>();

    /**
     * Mostra a view (VISIBLE na hora) crescendo até a altura do seu conteúdo. No fim a altura
     * volta a WRAP_CONTENT, para acompanhar mudanças do conteúdo.
     */
    public static void expand(final View view) {
        cancel(view);

        int parentWidth = view.getParent() instanceof View ? ((View) view.getParent()).getWidth() : 0;
        int widthSpec = parentWidth > 0
                ? View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int targetHeight = view.getMeasuredHeight();
        // Já visível (ex.: um collapse interrompido), cresce a partir da altura em que está
        int startHeight = view.getVisibility() == View.VISIBLE ? Math.min(view.getHeight(), targetHeight) : 0;

        final ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            view.setVisibility(View.VISIBLE);
            return;
        }
        // Alguns layouts tratam a altura 0 como "sem altura definida"; 1 px não aparece
        params.height = Math.max(1, startHeight);
        view.setVisibility(View.VISIBLE);
        view.requestLayout();

        animateHeight(view, startHeight, targetHeight, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.requestLayout();
            }
        });
    }

    /**
     * Encolhe a view da altura atual até 0 e, no fim, deixa-a GONE com a altura de volta a
     * WRAP_CONTENT (pronta para um próximo expand). A view fica VISIBLE durante a animação.
     */
    public static void collapse(final View view) {
        cancel(view);

        final ViewGroup.LayoutParams params = view.getLayoutParams();
        int initialHeight = view.getHeight() > 0 ? view.getHeight() : view.getMeasuredHeight();
        if (params == null || initialHeight <= 0 || view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.GONE);
            return;
        }

        animateHeight(view, initialHeight, 0, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.requestLayout();
            }
        });
    }

    /**
     * Cancela a animação em curso na view (sem rodar o fim dela). Retorna true se havia uma.
     */
    private static boolean cancel(View view) {
        ValueAnimator animator = running.remove(view);
        if (animator != null) {
            animator.removeAllListeners();
            animator.cancel();
            return true;
        }
        return false;
    }

    private static void animateHeight(final View view, int from, int to, final AnimatorListenerAdapter onEnd) {
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        final ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                params.height = Math.max(1, (Integer) animation.getAnimatedValue());
                view.requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                running.remove(view);
                onEnd.onAnimationEnd(animation);
            }
        });
        animator.setDuration(duration(view, Math.abs(to - from)));
        running.put(view, animator);
        animator.start();
    }

    private static long duration(View view, int heightPx) {
        float density = view.getResources().getDisplayMetrics().density;
        int duration = (int) (heightPx / (density > 0 ? density : 1));
        return Math.max(MIN_DURATION, Math.min(MAX_DURATION, duration));
    }
}
