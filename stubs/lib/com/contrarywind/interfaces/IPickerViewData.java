// Stand-in for Android-PickerView's com.contrarywind.interfaces.IPickerViewData (the 4.x library is not
// on the build's Maven repository): an item that names the text its wheel shows.
package com.contrarywind.interfaces;

public interface IPickerViewData {
    String getPickerViewText();
}
