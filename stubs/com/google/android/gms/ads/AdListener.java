// Stand-in for the ad SDK's listener: pI() is "ad loaded", pK() is "ad closed".
package com.google.android.gms.ads;

public abstract class AdListener {

    public void pI() {
    }

    public void pK() {
    }
}
