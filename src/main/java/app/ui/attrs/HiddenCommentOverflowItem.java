/*
 * Holds fixed integer tables: index constants and int arrays of resource ids, all public static
 * final, with no methods; callers read an array and use the constants as positions into it.
 * Because a constant names a position rather than a value, adding or removing an array entry
 * shifts every later position, and the matching constants must change with it.
 */
package app.ui.attrs;

/**
 * Attribute resource id arrays and the index constants that go with them.
 */
public final class HiddenCommentOverflowItem {
    /**
     * Upper-case constants are not unique: CONST_A and CONST_O are both 14, and CONST_G and
     * CONST_P are both 20, so their values cannot tell them apart.
     */
    public static final int CONST_A = 14;
    public static final int CONST_B = 15;
    public static final int CONST_C = 16;
    public static final int CONST_D = 17;
    public static final int CONST_E = 18;
    public static final int CONST_F = 19;
    public static final int CONST_G = 20;
    public static final int CONST_I = 2;
    public static final int CONST_J = 6;
    public static final int CONST_K = 7;
    public static final int CONST_L = 8;
    public static final int CONST_M = 9;
    public static final int CONST_N = 12;
    public static final int CONST_O = 14;
    public static final int CONST_P = 20;
    public static final int CONST_Q = 22;
    public static final int CONST_R = 23;
    public static final int CONST_S = 24;
    /**
     * CONST_T (28) and CONST_U (29) are in bounds only for the two arrays with more than 29
     * entries, attrListH (30) and attrListUpperX (34).
     */
    public static final int CONST_T = 28;
    public static final int CONST_U = 29;
    /**
     * CONST_LOWER_B and CONST_LOWER_F through CONST_LOWER_S cover 0 to 13, one constant per
     * position of a 14-entry array such as attrListE; CONST_LOWER_B and CONST_LOWER_F share 0.
     */
    public static final int CONST_LOWER_B = 0;
    public static final int CONST_LOWER_F = 0;
    public static final int CONST_LOWER_G = 1;
    public static final int CONST_LOWER_H = 2;
    public static final int CONST_LOWER_I = 3;
    public static final int CONST_LOWER_J = 4;
    public static final int CONST_LOWER_K = 5;
    public static final int CONST_LOWER_L = 6;
    public static final int CONST_LOWER_M = 7;
    public static final int CONST_LOWER_N = 8;
    public static final int CONST_LOWER_O = 9;
    public static final int CONST_LOWER_P = 10;
    public static final int CONST_LOWER_Q = 11;
    public static final int CONST_LOWER_R = 12;
    public static final int CONST_LOWER_S = 13;
    /**
     * CONST_LOWER_Y and CONST_LOWER_Z repeat the values of CONST_LOWER_K (5) and CONST_LOWER_N
     * (8).
     */
    public static final int CONST_LOWER_Y = 5;
    public static final int CONST_LOWER_Z = 8;

    /**
     * Each array stores its entries in ascending numeric order. Lengths run from one entry here to
     * 34 in attrListUpperX.
     */
    public static final int[] attrListA = {2130969609};

    public static final int[] attrListC = {2130969591, 2130969646};

    public static final int[] attrListD = {16843173, 16843551, 16844359, 2130968633, 2130969282};

    public static final int[] attrListE = {2130968622, 2130968623, 2130968676, 2130968677, 2130968767, 2130969556, 2130969557, 2130969621, 2130969622, 2130969623, 2130969624, 2130969625, 2130969885, 2130969910};

    public static final int[] attrListT = {2130969108, 2130969109, 2130969110, 2130969111, 2130969112, 2130969113, 2130969114};

    public static final int[] attrListU = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969106, 2130969115, 2130969116, 2130969117, 2130969906};

    public static final int[] attrListV = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};

    public static final int[] attrListW = {16843173, 16844052};

    public static final int[] attrListX = {2130968622, 2130968623, 2130968676, 2130968677, 2130968767, 2130968934, 2130969556, 2130969557, 2130969608, 2130969621, 2130969622, 2130969623, 2130969624, 2130969625, 2130969664, 2130969665, 2130969666, 2130969667, 2130969668, 2130969670, 2130969855, 2130969885, 2130969910};

    public static final int[] attrListH = {2130968622, 2130968623, 2130968658, 2130968677, 2130968767, 2130968934, 2130968976, 2130969141, 2130969142, 2130969277, 2130969556, 2130969557, 2130969558, 2130969608, 2130969609, 2130969621, 2130969622, 2130969623, 2130969624, 2130969625, 2130969663, 2130969668, 2130969670, 2130969673, 2130969735, 2130969855, 2130969885, 2130969910, 2130969919, 2130969920};

    public static final int[] attrListUpperV = {16842948, 16842987, 16842993, 2130969076, 2130969077, 2130969078, 2130969079, 2130969080, 2130969290, 2130969610, 2130969684, 2130969699};

    /**
     * attrListUpperW is attrListX with three more ids inserted, 23 + 3 = 26 entries, so shared
     * values sit at different positions and an index into one does not carry over to the other.
     */
    public static final int[] attrListUpperW = {2130968622, 2130968623, 2130968641, 2130968676, 2130968677, 2130968767, 2130968934, 2130969556, 2130969557, 2130969608, 2130969621, 2130969622, 2130969623, 2130969624, 2130969625, 2130969664, 2130969665, 2130969666, 2130969667, 2130969668, 2130969669, 2130969670, 2130969671, 2130969855, 2130969885, 2130969910};

    /**
     * attrListUpperX is attrListH with four more ids inserted, 30 + 4 = 34 entries; for the same
     * reason, positions in the two arrays differ.
     */
    public static final int[] attrListUpperX = {2130968622, 2130968623, 2130968641, 2130968658, 2130968676, 2130968677, 2130968767, 2130968934, 2130968976, 2130969141, 2130969142, 2130969277, 2130969556, 2130969557, 2130969558, 2130969608, 2130969609, 2130969621, 2130969622, 2130969623, 2130969624, 2130969625, 2130969663, 2130969668, 2130969669, 2130969670, 2130969671, 2130969673, 2130969735, 2130969855, 2130969885, 2130969910, 2130969919, 2130969920};
}
