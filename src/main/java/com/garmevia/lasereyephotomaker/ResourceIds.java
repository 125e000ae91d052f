/*
 * Holds three public constant int arrays with 13, 4 and 15 entries, each listing its values in
 * ascending order. The class is final and has only these static fields.
 */
package com.garmevia.lasereyephotomaker;

public final class ResourceIds {
    public static final int[] attrIdsPrimary = {2130968621, 2130968661, 2130968663, 2130968664, 2130968679, 2130968806, 2130968839,
            2130968916, 2130969110, 2130969295, 2130969453, 2130969461, 2130969628};
    public static final int[] attrIdsSecondary = {2130968632, 2130968633, 2130969002, 2130969054};
    public static final int[] attrIdsTertiary = {2130968644, 2130969045, 2130969102, 2130969103, 2130969104, 2130969105, 2130969361,
            2130969362, 2130969363, 2130969364, 2130969502, 2130969503, 2130969504, 2130969506, 2130969689};
}
