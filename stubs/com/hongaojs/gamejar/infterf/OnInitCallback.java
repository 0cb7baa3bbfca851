// Stand-in for the sign-in and billing SDK com.hongaojs.gamejar (served by no registry).
package com.hongaojs.gamejar.infterf;

public interface OnInitCallback {
    void onInitSuccess();

    void onInitFail();
}
