// Stand-in for the sign-in and billing SDK com.hongaojs.gamejar (served by no registry): the signed-in user.
package com.hongaojs.gamejar.bean;

public class PBPayUserInfo {
    public String uid;
}
