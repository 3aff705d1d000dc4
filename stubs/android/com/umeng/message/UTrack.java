package com.umeng.message;

/**
 * Stand-in for the push service's client (its server can't be had here): the callback type of
 * the alias calls.
 */
public class UTrack {

    public interface ICallBack {
        void onMessage(boolean isSuccess, String message);
    }
}
