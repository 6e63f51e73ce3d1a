/*
 * Holds a single LiveData string, set to a fixed placeholder in the constructor and exposed
 * read-only through getText; nothing else here changes it.
 */
package com.alnedex.falconvpn.ui.listcountries;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class ListCountriesViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public ListCountriesViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is gallery fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
