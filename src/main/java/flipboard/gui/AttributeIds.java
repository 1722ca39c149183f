/*
 * Holds integer index constants and two arrays of attribute resource ids. The five plain indexes
 * cover positions 0 to 4 of styleableAttrs, and the two Alt indexes cover positions 0 and 1 of
 * secondaryAttrs, matching the array lengths.
 */
package flipboard.gui;

public final class AttributeIds {

  public static final int index0 = 0;

  public static final int index1 = 1;

  public static final int index2 = 2;

  public static final int index3 = 3;

  public static final int index4 = 4;

  public static final int index0Alt = 0;

  public static final int index1Alt = 1;

  public static final int[] styleableAttrs = new int[] { 
    0x7F0400EB,
    0x7F0400F2,
    0x7F04018B,
    0x7F0403ED,
    0x7F04044E
  };

  public static final int[] secondaryAttrs = new int[] { 
    0x7F04014B,
    0x7F040290
  };
}
