/*
 * Holds two further int identifiers, fixed once when this class loads.
 */
package app.res3;

public  final class IntIdsSecondary {
    public final static int firstId;
    public final static int secondId;
    
    static {
        firstId =  2131427371;
        secondId = 2131427372;    }
}
