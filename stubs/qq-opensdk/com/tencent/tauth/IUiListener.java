// Plain stand-in for the QQ open SDK (com.tencent.tauth), a sign-in/share service that can't be had here: QQ is not installed.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();

    void onWarning(int code);
}
