/*
 * Builds CUEToneViewModel instances that share the given CUEDataViewModel's application and
 * CUEData stream.
 */
package com.selrodor.live.viewmodel;

import androidx.annotation.Keep;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

@Keep
public class CUEViewModelFactory extends ViewModelProvider.AndroidViewModelFactory {
    private final CUEDataViewModel mDataViewModel;

    @Keep
    public CUEViewModelFactory(CUEDataViewModel dataViewModel) {
        super(dataViewModel.getApplication());
        this.mDataViewModel = dataViewModel;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // isAssignableFrom also matches supertypes, so asking for ViewModel.class returns a
        // CUEToneViewModel too; any other class throws.
        if (modelClass.isAssignableFrom(CUEToneViewModel.class)) {
            CUEToneViewModel viewModel = new CUEToneViewModel(mDataViewModel.getApplication());
            viewModel.bindCueData(this.mDataViewModel.getCueData());

            return (T) viewModel;
        }
        throw new IllegalArgumentException("Can't create instance of " + modelClass.getName());
    }
}
