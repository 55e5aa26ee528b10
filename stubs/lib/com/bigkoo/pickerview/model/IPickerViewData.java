// Stand-in for Android-PickerView 3.x (com.bigkoo.pickerview), not served from Maven Central:
// the text an option shows in the picker.
package com.bigkoo.pickerview.model;

public interface IPickerViewData {
    String getPickerViewText();
}
