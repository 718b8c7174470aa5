/*
 * Single shared InputFilter that hands every proposed edit to TagPopupLayout.access$1100 and
 * returns that method's result as the replacement for the text being edited.
 */
package com.android.cts.squarehomepro;

public final class SanitizingInputFilter implements android.text.InputFilter {
        
        public static final com.android.cts.squarehomepro.SanitizingInputFilter INSTANCE = new SanitizingInputFilter();

        private SanitizingInputFilter() {
                super();
        }

        @Override
        public final CharSequence filter(CharSequence source, int start, int end, android.text.Spanned dest, int dstart, int dend) {
                return TagPopupLayout.access$1100(source, start, end, dest, dstart, dend);
        }

}
