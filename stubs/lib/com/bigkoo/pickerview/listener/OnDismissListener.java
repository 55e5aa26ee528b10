// Stand-in for Android-PickerView's OnDismissListener: told when the picker closes (submit or cancel).
package com.bigkoo.pickerview.listener;

public interface OnDismissListener {
    void onDismiss(Object o);
}
