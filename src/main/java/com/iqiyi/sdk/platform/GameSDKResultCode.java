/*
 * Holds the int status codes referred to by LoginListener.loginResult's documentation. Codes 0 to
 * 24 are consecutive and distinct, and NETWORKERROR alone is negative at -1. The class has only
 * constants, and its public constructor creates an instance with no state.
 */
package com.iqiyi.sdk.platform;

public class GameSDKResultCode {
  /**
   * A failed login is 0 and a successful one is 1. Compare codes against these constants rather
   * than treating them as boolean-like values, since other outcomes use other numbers.
   */
  public static final int ERRORLOGIN = 0;
  public static final int SUCCESSLOGIN = 1;
  public static final int SUCCESSPAYMENT = 2;
  public static final int ERRORPAYMENT = 3;
  public static final int SERVERIDERROR = 4;
  public static final int ROLERIDERROR = 5;
  public static final int PAYMENTMONEYERROR = 6;
  public static final int GAMEIDERROR = 7;
  public static final int QUDAOIDERROR = 8;
  public static final int INITSDKERROR =9;
  public static final int SUCCESSCODE =10;
  public static final int DEVSERVERIDERROR = 11;
  public static final int PPSUPDATESTATUS_NONE = 12;/*从来没更新过*/
  public static final int PPSUPDATESTATUS_UNMOUNTED_SDCARD = 13;/*SD卡未挂载*/
  public static final int PPSUPDATESTATUS_CANCEL_UPDATE = 14;/*取消了一次更新*/
  public static final int PPSUPDATESTATUS_CHECK_FAILURE = 15;/*检查更新的时候出错了*/
  public static final int PPSUPDATESTATUS_FORCES_LOADING = 16;/*强制更新-正在下载*/
  public static final int PPSUPDATESTATUS_RECOMMEND_LOADING = 17;/*普通更新-正在下载*/
  public static final int PPSPLATFORM_SUCCESS = 18;/*PPS平台成功*/
  public static final int PPSGUESTLOGIN = 19;/*游客登陆*/
  public static final int PPSACCOUNTCENTERERROR = 20; /*账号中心出现错误*/
  public static final int GOOGLEBILLINGERROR = 21;/*google支付错误码*/
  /**
   * Codes 22 to 24 cover cancelled login and account switching. LoginListener.changeAccountSuccess
   * also receives an int code.
   */
  public static final int CANCELLOGIN = 22;
  public static final int CANCELCHANGE = 23;
  public static final int SUCCESSCHANGE = 24;
  public static final int NETWORKERROR = -1;

  public GameSDKResultCode(){

  }


}
