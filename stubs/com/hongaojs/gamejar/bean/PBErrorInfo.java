// Stand-in for the sign-in and billing SDK com.hongaojs.gamejar (served by no registry): an error or sign-out report.
package com.hongaojs.gamejar.bean;

public class PBErrorInfo {
}
