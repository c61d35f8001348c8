package com.galtato.library.push;

import android.content.Context;
import android.os.Bundle;

/**
 * Handles one incoming push; returns whether it was handled.
 */
public abstract class BasePushHandler {

    public abstract boolean handlePush(Context context, Bundle bundle);
}
