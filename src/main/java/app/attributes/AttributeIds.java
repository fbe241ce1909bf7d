/*
 * Holds fixed arrays of integer attribute ids, each grouping the ids for one set of styled
 * attributes. The class has no logic, and every array is sorted in ascending numeric order.
 */
package app.attributes;

/**
 * Attribute id arrays used to read styled attributes.
 */
public final class AttributeIds {
    /**
     * As in every array below, ids stay in ascending order. An added id must go in its sorted
     * place, which shifts the position of each id after it.
     */
    public static final int[] attrsA = new int[]{
            16843534, 2130969504
    };
    public static final int[] attrsB = new int[]{
            16843247, 16843248, 16843249, 2130968925, 2130969597, 2130969598
    };
    public static final int[] attrsC = new int[]{
            16843250, 16843251, 16843252, 16843253, 16843254, 16843255, 2130968918, 2130968919,
            2130968920, 2130968924, 2130969393, 2130969445
    };
    public static final int[] attrsD = new int[]{
            2130969780
    };
    /**
     * The four ids of attrsF in the same order, plus the single id that makes up attrsD.
     */
    public static final int[] attrsE = new int[]{
            16842930, 16843256, 2130968978, 2130968979, 2130969780
    };
    public static final int[] attrsF = new int[]{
            16842930, 16843256, 2130968978, 2130968979
    };
    public static final int[] attrsG = new int[]{
            16842754, 16842765, 16842766, 16842994, 16843233, 16843238, 16843240, 16843241,
            16843242, 16843243, 16843244, 16843245, 16843246, 16843491, 16844124, 16844129,
            2130968622, 2130968624, 2130968912, 2130968915, 2130968966, 2130968968, 2130969072, 2130969099,
            2130969104, 2130969130, 2130969160, 2130969170, 2130969406, 2130969433, 2130969503, 2130969521,
            2130969538, 2130969596, 2130969726, 2130969798
    };
    public static final int[] attrsH = new int[]{
            16842994, 16843049, 16843050, 2130968623
    };
    public static final int[] attrsI = new int[]{
            16843239, 2130969124, 2130969407
    };
    public static final int[] attrsJ = new int[]{
            16843039, 16843040, 2130969318, 2130969322
    };
    public static final int[] attrsK = new int[]{
            16842994, 16843062, 2130968617, 2130969328, 2130969500, 2130969528, 2130969777
    };
    /**
     * The six ids of attrsB with four more placed among them in sorted order. attrsM below lists
     * the same ten ids in the same order.
     */
    public static final int[] attrsL = new int[]{
            16843247, 16843248, 16843249, 16843627, 16843628, 2130968925, 2130969597, 2130969598,
            2130969605, 2130969606
    };
    public static final int[] attrsM = new int[]{
            16843247, 16843248, 16843249, 16843627, 16843628, 2130968925, 2130969597, 2130969598,
            2130969605, 2130969606
    };
}
