/*
 * Zero-pads picker values to at least two digits: 5 shows as "05", 12 as "12", and 123 stays
 * "123".
 */
package com.welrerio.wearable.support.view;

import android.widget.NumberPicker;

final class TwoDigitFormatter implements NumberPicker.Formatter {

        @Override
        public String format(int value) {
            return String.format("%02d", value);
        }

 }
