package com.telrenor.gisagri.utils;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;

/**
 * Limits how many digits may follow '.', and only '.' is taken as the separator.
 */
public class DecimalPlacesInputFilter extends DigitsKeyListener {

    private int mDigits;

    public DecimalPlacesInputFilter(int digits) {
        // The arguments (true, true) allow a sign and a decimal point.
        super(true, true);
        mDigits = digits;
    }

    /**
     * @param source: the new char sequence being inserted into the destination
     * @param start: the index within 'source'.
     * @param end: the index + 1 within 'source'.
     * @param dest: the spanned text that will be changed 
     * @param dstart: the location to begin the insert
     * @param dend: The location to end the insert
     * @return the new string replacing the string from start and end with dstart to dend.
     */

    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {

        // DigitsKeyListener returns null to accept the input as it is. Otherwise its result
        // becomes the text checked below.
        CharSequence out = super.filter(source, start, end, dest, dstart, dend);

        if (out != null) {
            source = out;
            start = 0;
            end = out.length();
        }

        int len = end - start;

        // An empty insert, such as a deletion, always passes.
        if (len == 0) {
            return source;
        }

        int dlen = dest.length();

        /*
         * find occurrence of '.' (the decimal separator)
         * if exists, save the insertion position
         * else, set to -1 (the decimal separator was not found)
         */
        int decimalSeperatorIndex = -1;
        // Only the text before the cursor is scanned for '.'.
        for (int i = 0; i < dstart; i++) {
            char c = dest.charAt(i);
            if (c == '.') {
                decimalSeperatorIndex = i;
                break;
            }
        }

        if (decimalSeperatorIndex >= 0) {
            // find out how many digits are after '.'
            int decimalPartLen = dlen - (dend - dstart) - (decimalSeperatorIndex + 1);
            int digitsAfterDecimal = decimalPartLen + len;
            if (digitsAfterDecimal > mDigits) {
                // Returning "" drops the whole insert, not just the extra digits.
                return "";
            } else {
                return new SpannableStringBuilder(source, start, end);
            }
        }

        /*
         * If we reach here, then dest has no '.' before the insertion point.
         * However if source would contain multiple '.',
         * they would be added to the result.
         */

        int i;
        for (i = start; i < end; i++) {
            char c = source.charAt(i);
            if (c == '.') {
                break;
            }
        }
        if (i == end) {
            // the source does not contain any '.', so move on.
            return new SpannableStringBuilder(source, start, end);
        }

        /*
         * Determine the total amount of digits after '.'
         * to include dest digits, skipped digits in dest, and new digits in source
         */
        i++; // point to the next char after '.' in source
        // For dest "12" with ".345" inserted at the end, this is 2 - 2 + 3 = 3. That is over 2, so
        // the whole insert is rejected.
        int decimalPartLen = dlen - dend + (end - i);
        if (decimalPartLen > mDigits) {
            return "";
        } else {
            return new SpannableStringBuilder(source, start, end);
        }
    }
}
