package com.zenvivex.patephone.ui.catalog;

/**
 * Implemented by content fragments that can switch between plate and list layouts.
 */
interface PlateModeListener {
    /**
     * Sets layout mode for the content fragments
     *
     * @param isPlateView whether the plate mode is selected
     */
    void setPlateMode(boolean isPlateView);
}
