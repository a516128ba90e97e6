package com.selrodor.live.viewmodel.livedata;

import androidx.lifecycle.MutableLiveData;

/**
 * The result of a repository call; workers post to it from any thread.
 */
public class ResultLiveData<T> extends MutableLiveData<T> {
}
