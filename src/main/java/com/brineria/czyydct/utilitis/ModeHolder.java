/*
 * Holds a fixed integer mode and a label that the constructor sets to an empty string for every
 * mode except 1.
 */
package com.brineria.czyydct.utilitis;

public final class ModeHolder {
    public final int mode;
    public String label;

    public ModeHolder(int i)
    {
        super();
        mode=i;
        // For mode 1 the label stays null unless it is assigned elsewhere.
        switch (mode) {
            case 1:
                break;
            default:
                label = "";
                break;
        }

    }

    @Override
    public void finalize()
            throws Throwable {
        // Both branches call Object.finalize in the same way.
        switch (mode) {
            case 0:
                super.finalize();
                break;
            default:
                super.finalize();
                break;
        }
    }
}
