package com.obtetec.gettaxi.menu;

import com.obtetec.object.Chip;

/**
 * A contact picked in MenuInviteFriend, shown as a chip: its name on the chip, standing for its
 * phone number.
 */
public class Tag implements Chip {

    private final String name;
    private final String number;

    public Tag(String name, String number) {
        this.name = name;
        this.number = number;
    }

    @Override
    public String getText() {
        return name;
    }

    @Override
    public String getPhone() {
        return number;
    }

    /**
     * The chip look MenuChipViewAdapter picks (1 to 5); a contact has none (0), so the ChipView's
     * default look shows.
     */
    public int getType() {
        return 0;
    }
}
