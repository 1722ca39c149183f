/*
 * Holds two int identifiers, fixed once by a static initializer at class load.
 */
package app.res3;

public final class IntIds {
    public final static int firstInt;
    public final static int secondInt;
    
    static {
        firstInt =  2131034120;
        secondInt = 2131034121;    }
}
