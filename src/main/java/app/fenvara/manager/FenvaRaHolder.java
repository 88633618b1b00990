/*
 * Owns one FenvaRaManager, created in the constructor and never reassigned.
 */
package app.fenvara.manager;

public class FenvaRaHolder {

    public final FenvaRaManager manager;

    public FenvaRaHolder() {
        manager = new FenvaRaManager();
    }

}
