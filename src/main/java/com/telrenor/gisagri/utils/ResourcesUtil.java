/*
 * Fetches colors, drawables and raw-resource URIs. On newer Android versions it uses the
 * theme-aware Resources calls, and below them it uses the older calls without a theme.
 */
package com.telrenor.gisagri.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.RawRes;

public class ResourcesUtil {
    /**
     * Resolves through the application context and its theme, so theme-dependent colors follow the
     * app theme rather than any activity's.
     */
    @ColorInt
    public static int getColorFromResources(@ColorRes int color) {
        Context context = GISagriApplication.getAppContext();
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? context.getResources().getColor(color, context.getTheme()) : context.getResources().getColor(color);
    }


    /**
     * Same logic as the Context overload; Java selects this one when the argument's static type is
     * Activity.
     */
    @ColorInt
    public static int getColorFromResources(Activity context, @ColorRes int color) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? context.getResources().getColor(color, context.getTheme()) : context.getResources().getColor(color);
    }

    @ColorInt
    public static int getColorFromResources(Context context, @ColorRes int color) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? context.getResources().getColor(color, context.getTheme()) : context.getResources().getColor(color);
    }

    /**
     * getDrawable with a theme exists from Lollipop on, so the version check differs from the
     * color methods, which switch at M.
     */
    public static Drawable getDrawableFromResources(Activity context, @DrawableRes int drawable) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? context.getResources().getDrawable(drawable, context.getTheme()) : context.getResources().getDrawable(drawable);
    }

    public static Drawable getDrawableFromResources(Context context, @DrawableRes int drawable) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? context.getResources().getDrawable(drawable, context.getTheme()) : context.getResources().getDrawable(drawable);
    }

    public static Drawable getDrawableFromResources(Activity context, @DrawableRes int drawable, @ColorRes int color) {
        Drawable result;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            result = context.getResources().getDrawable(drawable, context.getTheme());
            if (result != null) {
                // mutate gives this drawable its own state, so the tint does not spread to other
                // drawables loaded from the same resource.
                result = result.mutate();
                result.setTint(ResourcesUtil.getColorFromResources(context, color));
            }
            return result;
        } else {
            // Below Lollipop the drawable is returned untinted, and the color argument is ignored.
            return  context.getResources().getDrawable(drawable);
        }
    }

    public static Uri getUriFromResources(Activity context, @RawRes int rawResourceName) {
        return Uri.parse("android.resource://com.telrenor.gisagri/" + rawResourceName);
    }
}
