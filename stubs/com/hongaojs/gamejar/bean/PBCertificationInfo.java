// Stand-in for the sign-in and billing SDK com.hongaojs.gamejar (served by no registry): the real-name check of a user.
package com.hongaojs.gamejar.bean;

public class PBCertificationInfo {
    private final boolean preventAddiction;

    public PBCertificationInfo(boolean preventAddiction) {
        this.preventAddiction = preventAddiction;
    }

    public boolean isPreventAddiction() {
        return preventAddiction;
    }
}
