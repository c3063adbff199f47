package com.obtetec.object;

/**
 * Told when a chip of a {@link ChipView} is clicked.
 */
public interface OnChipClickListener {
    void onChipClick(Chip chip);
}
