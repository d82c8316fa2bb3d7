/*
 * Models a request's state as one of three shared singletons, LOADING, SUCCESS and ERROR, each
 * tagged with an int code read through getState. The private constructor limits subclasses to
 * these nested ones. msg is mutable on a shared instance, so a message set on ERROR.INSTANCE is
 * seen by every holder of it.
 */
package com.music.base.entity;

public abstract class AppResponse {

  public static final int STATE_LOADING = 0;
  public static final int STATE_SUCCESS = 1;
  public static final int STATE_ERROR = 2;

  private final int state;
  private String msg;

  private AppResponse(int state) {
    this.state = state;
  }

  public final int getState() {
    return state;
  }

  public final String getMsg() {
    return msg;
  }

  public final void setMsg(String msg) {
    this.msg = msg;
  }

  public static final class LOADING extends AppResponse {

    public static final LOADING INSTANCE = new LOADING();

    private LOADING() {
      super(STATE_LOADING);
    }
  }

  public static final class SUCCESS extends AppResponse {
    public static final SUCCESS INSTANCE = new SUCCESS();
    private SUCCESS() {
      super(STATE_SUCCESS);
    }
  }

  public static final class ERROR extends AppResponse {
    public static final ERROR INSTANCE = new ERROR();
    private ERROR() {
      super(STATE_ERROR);
    }
  }

}
