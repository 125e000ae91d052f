package com.garmevia.lasereyephotomaker.filter;

/** The editor's photo effects, in the order of its Effect strip. */
public enum FilterType {
    /**
     * A constant without a case in ImageFilterView.apply renders through the identity matrix,
     * unchanged.
     */
    NONE, AUTO_FIX, BLACK_WHITE, BRIGHTNESS, CONTRAST, CROSS_PROCESS, FILL_LIGHT, SATURATE, SEPIA, SHARPEN, TEMPERATURE, GRAIN
}
