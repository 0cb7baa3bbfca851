// Stand-in for the sign-in and billing SDK com.hongaojs.gamejar (served by no registry).
package com.hongaojs.gamejar.infterf;

import com.hongaojs.gamejar.bean.PBCertificationInfo;
import com.hongaojs.gamejar.bean.PBErrorInfo;
import com.hongaojs.gamejar.bean.PBPayUserInfo;

public interface OnLoginListener {
    void onLoginSuccess(PBPayUserInfo info);

    void onLoginCancel(PBErrorInfo errorInfo);

    void onLoginFailed(PBErrorInfo errorInfo);

    void onLogOut(PBErrorInfo errorInfo);

    void onCertification(PBCertificationInfo cInfo);
}
