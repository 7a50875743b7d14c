package com.ixvalio.overlaydigitalclock;

/**
 * One row of the save and load dialogs: the slot's name.
 */
public class SaveLoadListItem {
    /**
     * Set once in the constructor; a row's title never changes.
     */
    private final String mTitle;

    public SaveLoadListItem(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }
}
