/*
 * Carries a game user's account fields and lets them cross process or component boundaries as a
 * Parcelable. writeToParcel and the Parcel constructor write and read the same seven fields in the
 * same order, and the two must stay in step: adding a field to one but not the other shifts every
 * later value. toString prints only uid, name and nickName, leaving out sign and phone.
 */
package com.iqiyi.sdk.platform;

import android.os.Parcel;
import android.os.Parcelable;

public class GameUser implements Parcelable{
  /**
   * 用户uid
   */
  public String uid;

  /**
   * 用户登陆名
   */
  public String name;

  /**
   * 用户昵称
   */
  public String nickName;
  /**
   * 登录时间戳
   */
  public int timestamp;

  /**
   * 登录签名
   */
  public String sign;

  /**
   * 手机号
   */
  public String phone;

  /**
   * 是否是成年人
   */
  public String isAdult;

  public GameUser() {

  }

  @Override
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("uid => ");
    buffer.append(uid);
    buffer.append("\n");
    buffer.append("name => ");
    buffer.append(name);
    buffer.append("\n");
    buffer.append("nickName => ");
    buffer.append(nickName);
    return buffer.toString();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(uid);
    dest.writeString(name);
    dest.writeString(nickName);
    dest.writeInt(timestamp);
    dest.writeString(sign);
    dest.writeString(phone);
    dest.writeString(isAdult);
  }

  /**
   * Required by Parcelable: the system uses CREATOR to rebuild instances through the protected
   * Parcel constructor.
   */
  public static final Parcelable.Creator<GameUser> CREATOR = new Parcelable.Creator<GameUser>() {
    public GameUser createFromParcel(Parcel in) {
      return new GameUser(in);
    }

    public GameUser[] newArray(int size) {
      return new GameUser[size];
    }
  };

  protected GameUser(Parcel in) {
    uid = in.readString();
    name = in.readString();
    nickName = in.readString();
    timestamp = in.readInt();
    sign = in.readString();
    phone = in.readString();
    isAdult = in.readString();
  }

}
