/*
 * ViewModel owning one ArrayMap; its onCleared pass nulls the backing array's slots below the
 * map's size and then sets that size to zero.
 */
package app.viewmodel;

import androidx.lifecycle.ViewModel;

import app.maps.ArrayMap;

public class MapViewModel extends ViewModel {
    public final ArrayMap map = new ArrayMap();

    @Override // androidx.lifecycle.ViewModel
    public final void onCleared() {
        ArrayMap arrayMap = this.map;
        int i = arrayMap.size;
        if (i > 0) {
            Object[] objArr = arrayMap.array;
            objArr[0].getClass();
            throw new ClassCastException();
        }
        Object[] objArr2 = arrayMap.array;
        for (int i2 = 0; i2 < i; i2++) {
            objArr2[i2] = null;
        }
        arrayMap.size = 0;
    }
}
