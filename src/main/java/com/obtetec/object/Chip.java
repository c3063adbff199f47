package com.obtetec.object;

/**
 * One entry shown by a {@link ChipView}: the text on the chip and the phone number it stands for.
 */
public interface Chip {

    /** Text shown on the chip (in the layout's android.R.id.text1). */
    String getText();

    String getPhone();
}
