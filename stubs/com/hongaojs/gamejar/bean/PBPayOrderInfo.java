// Stand-in for the sign-in and billing SDK com.hongaojs.gamejar (served by no registry): an order handed to PubuPay.pay.
package com.hongaojs.gamejar.bean;

public class PBPayOrderInfo {
    public String gameName;
    public String serverId;
    public String itemName;
    public int itemNum;
    public int itemMoney;
    public String itemDescription;
    public String time;
    public String gameOrderNumber;
    public String platformName;
}
