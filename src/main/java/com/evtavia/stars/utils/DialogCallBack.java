package com.evtavia.stars.utils;

public interface DialogCallBack {
    void onDismiss();
}
