/*
 * Holds one fixed string in LiveData, set in the constructor and exposed read-only through
 * getText.
 */
package com.example.tsslimiter.ui.plot;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class PlotViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public PlotViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is notifications fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
