package com.garmevia.lasereyephotomaker.utils;

import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCaller;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;

/**
 * An activity-result launcher whose callback is given with each launch rather than at
 * registration.
 */
public class ResultLauncher<I, O> {
    public interface OnResult<O> {
        void onResult(O result);
    }

    private final ActivityResultLauncher<I> launcher;
    /**
     * Only the latest callback is held, so a second launch before the first result replaces it.
     */
    private OnResult<O> callback;

    private ResultLauncher(ActivityResultCaller caller, ActivityResultContract<I, O> contract) {
        // Activity Result API rule: registration must happen before the caller reaches STARTED.
        launcher = caller.registerForActivityResult(contract, this::deliver);
    }

    /** Registers during onCreate; launches then start activities and hand back their result. */
    public static ResultLauncher<Intent, ActivityResult> register(ActivityResultCaller caller) {
        return new ResultLauncher<>(caller, new ActivityResultContracts.StartActivityForResult());
    }

    private void deliver(O result) {
        // Null when no launch through this instance has set one; such a result is dropped.
        if (callback != null) {
            callback.onResult(result);
        }
    }

    public void launch(I input, OnResult<O> onResult) {
        // Set before launching so the result always finds it.
        callback = onResult;
        launcher.launch(input);
    }
}
